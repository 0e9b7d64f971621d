package com.jaldavel.solitaire;

/**
 * These are compile-time constants. javac drops code guarded by a false flag, so a change takes
 * effect only after a rebuild.
 */
public class Config
{
	
	/* Enable to report errors via ACRA */
    public static final boolean ACRA_ENABLED = true;
    
    /* Enable to log verbose output */
    public static final boolean LOGGING_ENABLED = false;

    /* Enable cheat mode */
    public static final boolean CHEAT_ENABLED = false;

    /* Enable to unlock all items */
    public static final boolean ALL_ITEMS_UNLOCKED = false;
    
    /* Enable to allow testing of effect */
    public static final boolean TEST_END_EFFECT = false;
    
    /* Enable to allow testing of effect overlays */
    public static final boolean TEST_END_EFFECT_OVERLAY = false;

    /* Enable to allow testing of any card anywhere (screenshots) */
    public static final boolean TEST_ANY_CARD_ANYWHERE = false;
}
