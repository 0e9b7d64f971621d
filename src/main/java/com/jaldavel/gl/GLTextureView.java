/*
 * View that draws a textured quad the size of the view, with no texture, a given texture, or an
 * asset texture from the activity. draw offsets pos by the alignment bits, applies scale and then
 * rotationMatrix, sets the colour with the view's alpha, and restores the modelview matrix
 * afterwards.
 */
package com.jaldavel.gl;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class GLTextureView extends GLView {
    public GLQuad quad;

    public GLTextureView(GLScreen parent, float x, float y, float width, float height) {
        super(parent, x, y, width, height);
        quad = new GLQuad(width, height, 1, 1);
    }

    public GLTextureView(GLScreen parent, float x, float y, float width, float height, GLTexture t) {
        this(parent, x, y, width, height);
        quad.tex = t;
    }

    public GLTextureView(GLScreen parent, float x, float y, float width, float height, String s) {
        this(parent, x, y, width, height);
        quad.tex = parent.activity.getAssetTexture(s, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps the view's size, which draw uses for alignment, in step with the quad.
     */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        quad.setSize(width, height);
    }

    public void setTexCoords(float smin, float tmin, float smax, float tmax) {
        quad.setUnscaledTexCoords(smin, tmin, smax, tmax);
    }

    @Override
    public void draw(GL10 gl) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        float drawPositionX = pos.x;
        float drawPositionY = pos.y;
        // alignment bits 0-1 are horizontal, bits 2-3 vertical
        if ((alignment & ALIGN_MASK_HORZ) == ALIGN_LEFT) {
            // Width 4 with ALIGN_LEFT draws 2 units left of pos.x; ALIGN_RIGHT draws 2 units
            // right.
            drawPositionX -= width / 2;
        } else if ((alignment & ALIGN_MASK_HORZ) == ALIGN_RIGHT) {
            drawPositionX += width / 2;
        }
        if ((alignment & ALIGN_MASK_VERT) == ALIGN_ABOVE) {
            drawPositionY += height / 2;
        } else if ((alignment & ALIGN_MASK_VERT) == ALIGN_BELOW) {
            drawPositionY -= height / 2;
        }
        gl.glTranslatef(drawPositionX, drawPositionY, pos.z);
        if (scale != 1) {
            // z is not scaled.
            gl.glScalef(scale, scale, 1);
        }
        // Applied after the translate and scale, so the rotation happens about the drawn position.
        gl.glMultMatrixf(rotationMatrix, 0);
        // color supplies only RGB; alpha always comes from the view.
        if (color != null) {
            gl.glColor4f(color[0], color[1], color[2], alpha);
        } else {
            gl.glColor4f(1, 1, 1, alpha);
        }
        quad.draw(gl);
        gl.glPopMatrix();
    }
}
