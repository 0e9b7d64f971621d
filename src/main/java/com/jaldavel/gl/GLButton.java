/*
 * A GLTextureView at (x, y, 0) with a replaceable background texture, which claims touches and
 * sets a 0.2 press offset between down and up.
 */
package com.jaldavel.gl;

public class GLButton extends GLTextureView {

	private float dy;

	public GLButton(GLScreen screen, float x, float y, float width,
			float height) {
		super(screen, x, y, width, height);
		pos.x = x;
		pos.y = y;
		pos.z = 0.0f;
	}

	public void setBackground(GLTexture tex) {
		quad.tex = tex;
	}

	@Override
	protected boolean onTouchDown(GLFloat3 projpt) {
		dy = 0.2f;
		return true;
	}

	@Override
	protected void onTouchUp(GLFloat3 projpt) {
		dy = 0;
	}
}
