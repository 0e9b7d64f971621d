/*
 * Rectangular view in the GL scene: a position from GLObject plus width and height, turned into a
 * y-up RectF by the alignment flags. getScreenRect adds the pos of each ancestor group, so the
 * rect matches where the groups' draw translations place it, and clip turns that rect into a GL
 * scissor box. Flags such as pressed share one state int and are set or cleared one bit at a time.
 */
package com.jaldavel.gl;

import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLObject {

	protected GLScreen screen;
	protected GLViewGroup		parent;
	
	// alignment
	public int alignment = 0;
	public static final int ALIGN_LEFT 		= 1 << 0;
	public static final int ALIGN_RIGHT 	= 1 << 1;
	public static final int ALIGN_MASK_HORZ	= 0x3;
	public static final int ALIGN_CENTER	= 0;
	public static final int ALIGN_ABOVE 	= 1 << 2;
	public static final int ALIGN_BELOW 	= 1 << 3;
	public static final int ALIGN_MASK_VERT	= 0xc;
	
	// state
	public static final int STATE_DISABLED = 1 << 0;
	public static final int STATE_FOCUSED = 1 << 1;
	public static final int STATE_SELECTED = 1 << 2;
	public static final int STATE_CHECKED = 1 << 3;
	public static final int STATE_PRESSED = 1 << 4;
	public int state;
	
	protected float width, height;

	/**
	 * optional tag object
	 */
	public Object tag;
	
	public boolean isPressed() {
		return (state & STATE_PRESSED) != 0;
	}
	
	public void setPressed( boolean pressed ) {
		if( pressed )
			state |= STATE_PRESSED;
		else
			state &= ~STATE_PRESSED;
	}
	
	public GLView( GLScreen screen, float x, float y, float width, float height ) {
		this.screen = screen;
		this.pos.x = x;
		this.pos.y = y;
		this.width = width;
		this.height = height;
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}

	/**
	 * The rect is y-up, so top is greater than bottom. ALIGN_LEFT places the box left of pos.x and
	 * ALIGN_ABOVE places it above pos.y. For example, pos.x 10 and width 4 give 6..10 for LEFT,
	 * 10..14 for RIGHT and 8..12 for CENTER.
	 */
	public RectF getRect() {
		RectF r = new RectF();
		
		switch( alignment & ALIGN_MASK_HORZ ) {
		case ALIGN_LEFT:
			r.left = pos.x - width;
			r.right = pos.x;
			break;
		case ALIGN_RIGHT:
			r.left = pos.x;
			r.right = pos.x + width;
			break;
		case ALIGN_CENTER:
			r.left = pos.x - width / 2;
			r.right = pos.x + width / 2; 
			break;
		}
		switch( alignment & ALIGN_MASK_VERT ) {
		case ALIGN_ABOVE:
			r.top = pos.y + height;
			r.bottom = pos.y;
			break;
		case ALIGN_BELOW:
			r.top = pos.y;
			r.bottom = pos.y - height;
			break;
		case ALIGN_CENTER:
			r.top = pos.y + height / 2;
			r.bottom = pos.y - height / 2;
			break;
		}
		
		return r;
	}

	/**
	 * Adds each ancestor group's pos in turn, as its draw translates by it, walking up until a
	 * view with no parent.
	 */
	public RectF getScreenRect() {
		RectF r = getRect();
		
		GLViewGroup vg = parent;
		// for each view group
		while( vg != null ) {
			r.offset( vg.pos.x, vg.pos.y );
			vg = vg.parent;
		}
		
		return r;
	}
	
	@Override
	public boolean hitTest( GLFloat3 pt ) {
		RectF r = getRect();
		// Left and bottom edges are inclusive and right and top are exclusive, so two adjacent
		// views never both claim a shared edge point. pt must be in the same space as pos.
		return pt.x >= r.left && pt.x < r.right && pt.y >= r.bottom && pt.y < r.top; 
	}

	/**
	 * Calls must come in pairs, true before drawing and false after, because disabling turns
	 * scissoring off for all later drawing.
	 */
	protected void clip( GL10 gl, boolean bStart ) {
		if( !bStart ) {
			gl.glDisable( GL10.GL_SCISSOR_TEST );
		}
		else {
			RectF r = getScreenRect();
			Rect p = screen.rectToPixels( r );
			
			// glScissor measures y from the bottom of the window, so y is taken as SCREEN_HEIGHT
			// minus the pixel rect's bottom.
			gl.glScissor( p.left, (int)GLActivity.SCREEN_HEIGHT - p.bottom, p.width(), p.height() );
			gl.glEnable( GL10.GL_SCISSOR_TEST );
		}
	}

}
