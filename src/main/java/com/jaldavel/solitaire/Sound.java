/*
 * Plays the game's sound effects through one shared SoundPool, and the win fanfare through a
 * MediaPlayer, all from static methods. init must run first, because it creates the pool and loads
 * each effect into the static ids that the play methods pass to it. Every play method, and
 * stopAllFx, does nothing unless Preferences.soundEnabled is set. Each effect play records its
 * stream id in lastStreamId so that stopAllFx can stop recent streams. Delayed effects are posted
 * to one shared Handler, which stopAllFx clears; the fanfare lives in mp until its completion
 * listener or cancelFanfare releases it and sets mp to null.
 */
package com.jaldavel.solitaire;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import common.Log;

import java.io.IOException;

public class Sound
{
    private static final String TAG = "Sound";
    /**
     * Sample ids returned by SoundPool.load in init; they stay 0 until init has loaded them.
     */
    public static int fxClick;
    public static int fxDeal;
    public static int fxCardSlide;
    public static int fxCardTurnOver;
    public static int fxCounterWhirr;
    public static int fxThud;
    public static int fxCardToFoundation;
    public static int fxDing;
    private static SoundPool soundPool;
    static MediaPlayer mp;
    /**
     * Approximate length in milliseconds of one score click, used to turn a duration into a loop
     * count.
     */
    private static final int counterClickDuration = 110;
    /**
     * The stream id the latest play returned; ids grow with each play.
     */
    private static int lastStreamId;
    /**
     * Created when the class initializes, so it posts to that thread's looper; it holds the
     * delayed counter whirr and thud plays.
     */
    private static Handler handler = new Handler();
    
    public static void init(Context context)
    {
        // At most two streams play at once, on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        try
        {
            // Each load uses priority 1; if opening any asset throws, the loads after it are
            // skipped and those ids keep their previous values.
            fxClick = soundPool.load(context.getAssets().openFd("sounds/click.mp3"), 1);
            fxDeal = soundPool.load(context.getAssets().openFd("sounds/deal.mp3"), 1);
            fxCardSlide = soundPool.load(context.getAssets().openFd("sounds/card_slide.mp3"), 1);
            fxCardTurnOver = soundPool.load(context.getAssets().openFd("sounds/card_turned_over.mp3"), 1);
            fxCardToFoundation = soundPool.load(context.getAssets().openFd("sounds/card_to_foundation2.mp3"), 1);
            fxCounterWhirr = soundPool.load(context.getAssets().openFd("sounds/score_click.mp3"), 1);
            fxThud = soundPool.load(context.getAssets().openFd("sounds/thud.mp3"), 1);
            fxDing = soundPool.load(context.getAssets().openFd("sounds/ding.mp3"), 1);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Cancels the sound effects playing and also removes any sound that is scheduled to play but is delayed.
     */
    public static void stopAllFx()
    {
        if (Preferences.soundEnabled)
        {
            // Stops the eight most recent stream ids, lastStreamId-7 through lastStreamId, so
            // streams started shortly before the latest are covered even though only the latest id
            // is stored.
            for (int i=lastStreamId-7;i<=lastStreamId;i++)
                soundPool.stop(i);
            // A null token removes every pending Runnable on the shared handler, so delayed whirr
            // and thud plays never start.
            handler.removeCallbacksAndMessages(null);
        }
    }
    
    public static void click()
    {
        // Plays at half volume on both channels, with priority 0, no loop and normal rate; the
        // other effect methods differ only in sample and volume.
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxClick, 0.5f, 0.5f, 0, 0, 1f);            
    }
    
    public static void deal()
    {
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxDeal, 0.5f, 0.5f, 0, 0, 1f);            
    }
    
    public static void cardPickedUp()
    {
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxCardSlide, 1f, 1f, 0, 0, 1f);            
    }
    
    public static void turnCardOver()
    {
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxCardTurnOver, 1f, 1f, 0, 0, 1f);            
    }

    public static void ding()
    {
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxDing, 0.5f, 0.5f, 0, 0, 1f);            
    }

    public static void cardToFoundation()
    {
        if (Preferences.soundEnabled)
            lastStreamId = soundPool.play(fxCardToFoundation, 1f, 1f, 0, 0, 1f);            
    }

    /**
     * Plays the counter whirr, looping it for roughly the given duration.
     * @param delay How many milliseconds to wait before playing the sound.
     * @param duration The number of milliseconds to click away for.
     */
    public static void counterWhirr(int delay, int duration)
    {
        // Durations are capped at 10 seconds, and the loop count passed to play is the duration
        // divided by 110 ms. So 2000 ms gives 18 extra repeats, and anything at or above 10000 ms
        // gives 90.
        final int finalDuration = Math.min(10000, duration);
        if (Preferences.soundEnabled)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the handler after the delay, so lastStreamId refers to the whirr
                    // only from that point on.
                    lastStreamId = soundPool.play(fxCounterWhirr, 1f, 1f, 0, finalDuration/counterClickDuration, 1f);
                }
                    
            }, delay);
    }

    /**
     * Plays the thud sound after a delay.
     * @param delay How many milliseconds to wait before playing the sound.
     */
    public static void thud(int delay)
    {
        if (Preferences.soundEnabled)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    lastStreamId = soundPool.play(fxThud, 1f, 1f, 0, 0, 1f);
                }
                    
            }, delay);
    }

    public static void cancelFanfare()
    {
        // mp is null when no fanfare was started, or when it has already completed and released
        // itself.
        if (mp != null)
        {
            try
            {
                // If stop throws IllegalStateException because of the player's state, the player
                // is only released.
                mp.stop();
                mp.release();
            } catch (IllegalStateException e)
            {
                mp.release();
            } catch (Exception ex)
            {
                Log.e(TAG, "Unexpected exception: " + ex.toString());
            }
            // Cleared whatever happened, so a later call does nothing.
            mp = null;
        }
    }
    
    /**
     * Play the win game fanfare.
     */
    public static void playFanfare(Context context)
    {
        if (Preferences.soundEnabled)
        {
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try
            {
                // The fanfare is stored as an asset, so the player reads it through the asset's
                // descriptor, offset and length; the descriptor is closed once the data source is
                // set.
                AssetFileDescriptor afd = context.getAssets().openFd("sounds/sunlight.mp3");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp2)
                    {
                        // Releases the finished player and clears mp, so cancelFanfare finds
                        // nothing to stop.
                        mp2.release();
                        mp = null;
                    }
                });
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp2)
                    {
                        mp2.start();
                    }
                });
                // Prepares in the background and returns at once; playback starts in the prepared
                // listener, and any failure before this point is only printed.
                mp.prepareAsync();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
