/*
 * Base for drawable scene objects, adding alpha, an optional RGB colour, x/y scale and an
 * attached-animation count to GLPosition, plus gesture hooks that subclasses override. draw sets
 * the transform and colour and then pops the matrix without drawing anything; subclasses draw
 * their geometry between those steps.
 */
package com.jaldavel.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLObject extends GLPosition
{
	public float alpha = 1.0f;
	public float[] color;
	public float scale = 1.0f;
	public int animationsAttached;

	public boolean isAnimated()	{ return animationsAttached > 0; }
	
	/**
	 * Asks GLAnimation for the end position only while animations are attached, and falls back to
	 * the live pos object rather than a copy.
	 */
	public GLFloat3 getFinalPos()
	{
		if (animationsAttached > 0)
		{
			GLFloat3 f = GLAnimation.findFinalAnimatedPos(this);
			if (f != null)
				return f;
		}
		return pos;
	}

	/**
	 * Copies only x and y; f.z is left as it was.
	 */
	public void getCenter(GLFloat3 f) { f.x = pos.x; f.y = pos.y; }
	
	public void draw(GL10 gl)
	{
		gl.glMatrixMode (GL10.GL_MODELVIEW);
		gl.glPushMatrix();

		gl.glTranslatef(pos.x, pos.y, pos.z);
		gl.glScalef(scale, scale, 1.0f);						
		gl.glMultMatrixf(rotationMatrix, 0);

		if (color != null)
			gl.glColor4f(color[0], color[1], color[2], alpha);
		else
			gl.glColor4f(alpha, alpha, alpha, alpha);

		gl.glPopMatrix();
	}
	
	public boolean drawAndUpdate(GL10 gl)	
	{ 
		draw(gl);
		return true; 
	}
	
	public boolean hitTest(GLFloat3 pt)	
	{ return false; }
	
	protected boolean onTouchDown(GLFloat3 projpt)	
	{ return false; }

	protected void onTouchMove(GLFloat3 projpt)	
	{ }

	protected void onTouchUp(GLFloat3 projpt)	
	{ }

	protected boolean onTapped()	
	{ 
		return false; 
	}

	protected void onFling(float velocityX, float velocityY)	
	{ }

	protected void onScroll(float distX, float distY)	
	{ 
	}

}
