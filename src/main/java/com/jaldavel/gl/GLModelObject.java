/*
 * Draws a GLModel at the object's position, x/y scale and rotation, then restores the modelview
 * matrix.
 */
package com.jaldavel.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLModelObject extends GLObject
{
	public GLModel model;

	@Override
	public void draw(GL10 gl)
	{
		gl.glMatrixMode (GL10.GL_MODELVIEW);
		gl.glPushMatrix();

		gl.glTranslatef(pos.x, pos.y, pos.z);
		if (scale != 1.0f)
			gl.glScalef(scale, scale, 1.0f);
		gl.glMultMatrixf(rotationMatrix, 0);

		// Without a colour all channels equal alpha, e.g. alpha 0.5 gives (0.5, 0.5, 0.5, 0.5).
		if (color != null)
			gl.glColor4f(color[0], color[1], color[2], alpha);
		else
			gl.glColor4f(alpha, alpha, alpha, alpha);
		
		model.draw(gl);
		
		gl.glPopMatrix();
	}
	
}
