/*
 * Application subclass that, at process start, starts crash reporting, loads a shared home-screen
 * background into a static field and initializes score storage. It also offers a helper that
 * decodes an asset into a Drawable.
 */
package com.jaldavel.solitaire;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.jaldavel.scores.ScoresData;

import java.io.IOException;
import java.io.InputStream;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Singleton app-wide globals
 */

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY") 

public class App extends Application
{
	public static BitmapDrawable homeBackgroundDrawable;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		ACRA.init(this);
		
		homeBackgroundDrawable = (BitmapDrawable)getDrawableAsset(this, "home/background.jpg");
		// Bounds are fixed at 1024 by 1024 whatever the image size, and the gravity fills that
		// area from the top-left.
		homeBackgroundDrawable.setBounds(0,  0,  1024, 1024);
		homeBackgroundDrawable.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.FILL);
		
		ScoresData.init(this);
	}
	
	public static Drawable getDrawableAsset(Context ctx, String assetPathInAssets)
	{
		try
        {
            // load image from assets
            InputStream in = ctx.getAssets().open(assetPathInAssets);
            Drawable bitmap = Drawable.createFromStream(in, "");
            in.close();

            return bitmap;
        }
        catch (IOException ioException)
        {
        	// A read failure yields null rather than an exception, so callers must check the
        	// result.
        	return null;
        }
	}
}
