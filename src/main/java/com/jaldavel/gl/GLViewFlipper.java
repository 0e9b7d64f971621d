/*
 * View group that draws only one child, chosen by index, and forwards fling and scroll gestures
 * only to that child, with drawing scissored to the flipper's screen rect.
 */
package com.jaldavel.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLViewFlipper extends GLViewGroup {

	
	/**
	 * Must be a valid index into children whenever draw, onFling or onScroll runs.
	 * setDisplayedChild does no range check, and an empty flipper fails in all three.
	 */
	protected int currentChild = 0;
	
	public GLViewFlipper( GLScreen screen, float x, float y, float width, float height ) {
		super( screen, x, y, width, height );
	}

	@Override
	public void draw(GL10 gl) {
		gl.glTranslatef( pos.x, pos.y, 0.0f );
		
		// Clipping is switched on just around the single child and off again before the
		// translation is undone.
		clip( gl, true );
		GLView v = children.get( currentChild );
		v.draw( gl );
		clip( gl, false );
		
		gl.glTranslatef( -pos.x, -pos.y, 0.0f );
	}

	public int getDisplayedChild() {
		return currentChild;
	}
	
	public void setDisplayedChild( int child ) {
		currentChild = child;
	}
	
	@Override
	protected void onFling( float x, float y ) {
		// pass along to the current child
		GLView v = children.get( currentChild );
		v.onFling( x, y );
	}
	
	@Override
	protected void onScroll( float x, float y ) {
		// pass along to the current child
		GLView v = children.get( currentChild );
		v.onScroll( x, y );
	}

}
