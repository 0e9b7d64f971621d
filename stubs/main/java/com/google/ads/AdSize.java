package com.google.ads;

/**
 * Stand-in for the ad SDK's AdSize (the SDK is not served): the two banner sizes the game asks
 * for, in dp.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
