package com.jaldavel.gl;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The platform detector, fed on the GL thread by GLActivity. It must be built on a thread with a
 * Looper (onCreate), where its delayed show-press and long-press messages then run.
 */
public class GLGestureDetector extends GestureDetector {

	public GLGestureDetector(Context context, OnGestureListener listener) {
		super(context, listener);
	}
}
