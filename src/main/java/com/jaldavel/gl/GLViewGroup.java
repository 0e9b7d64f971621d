/*
 * Container view whose children are drawn and hit-tested relative to the group's pos. The child
 * found by the latest hitTest receives scroll gestures.
 */
package com.jaldavel.gl;

import common.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLViewGroup extends GLView {

	private static final String TAG = "GLViewGroup";
	protected List<GLView> children = new ArrayList<GLView>();
	/**
	 * The child hit by the last hitTest, or null if none. onScroll forwards to it, so hitTest must
	 * run before a scroll can reach the right child.
	 */
	GLView hitTestResult;
	
	public GLViewGroup( GLScreen screen, float x, float y, float width, float height ) {
		super( screen, x, y, width, height );
	}
	
	public void addChild( GLView v ) {
		children.add( v );
		// Setting parent lets the child's getScreenRect add this group's pos.
		v.parent = this;
	}
	
	@Override
	public void draw(GL10 gl) {
		// Translating by pos and back afterwards leaves the matrix unchanged for the caller's
		// later drawing.
		gl.glTranslatef( pos.x, pos.y, 0.0f );
		
		for( int i = 0; i < children.size(); i++ ) {
			GLView v = children.get( i );
			v.draw( gl );
		}
		
		gl.glTranslatef( -pos.x, -pos.y, 0.0f );
	}
	
	@Override
	public boolean hitTest( GLFloat3 pt ) {
		hitTestResult = null;
		// Children are drawn relative to this group's pos, so they are tested the same way.
		GLFloat3 local = new GLFloat3( pt.x - pos.x, pt.y - pos.y, pt.z );
		
		// Children are checked in list order and the first hit wins, even where later children
		// overlap it.
		for( int i = 0; i < children.size(); i++ ) {
			GLView v = children.get( i );
			if( v.hitTest( local ) ) {
				hitTestResult = v;
				return true;
			}
		}
		// When no child is hit, the group's own rect is tested with the unshifted point, and
		// hitTestResult stays null.
		return super.hitTest( pt );
	}
	
	@Override
	protected void onFling( float x, float y ) {
		// flings are ignored by plain groups
	}
	
	@Override
	protected void onScroll( float x, float y ) {
		Log.d( TAG, "onScroll " + y );
		if( hitTestResult != null ) {
			hitTestResult.onScroll( x, y );
		}
	}
}
