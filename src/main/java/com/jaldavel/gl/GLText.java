/*
 * Text view whose texture is drawn on demand. setText and setShadowLayer flag the texture; on the
 * next bind, the nested texture paints the outline and then the text into a reused bitmap and fits
 * the quad to the text's pixel aspect.
 */
package com.jaldavel.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Renders the string into a reused bitmap, uploaded as a texture whenever setText or
 * setShadowLayer marks it for update.
 */
public class GLText extends GLTextureView {
	public String text;
	public int colour = 0xffffffff, strokeColour = 0xff000000;
	/**
	 * Text size in pixels, including shadow and stroke padding, as set by measure.
	 */
	float pixelWidth, pixelHeight;
	// drawing into the bitmap
	Canvas canvas;
	Paint strokePaint;
	public Paint textPaint;
	public float strokeWidth;
	float charwidths[] = new float[256];
	float xoff, yoff;
	public int shadow;
	public boolean enabled = true;

	private class GLTextTexture extends GLTexture {
		Bitmap bmp;

		/**
		 * Clearing with SRC wipes the previous text. Because of CENTER alignment, drawing at half
		 * the pixel width centres the text, and yoff is its baseline.
		 */
		@Override
		protected Bitmap getBitmap() {
			textPaint.setColor(colour);
			measure();

			int pixelwidth = (int) pixelWidth;
			int pixelheight = (int) pixelHeight;

			bmp = ensureBitmapIsBigEnough(bmp, pixelwidth, pixelheight);

			// create a canvas and have it draw into the bmp
			canvas = new Canvas(bmp);

			canvas.drawColor(0, PorterDuff.Mode.SRC);
			float ox = pixelWidth / 2;
			if (strokePaint != null)
				canvas.drawText(text, 0, text.length(), ox, yoff, strokePaint);
			canvas.drawText(text, 0, text.length(), ox, yoff, textPaint);

			// adjust quad to match size of text and the used part of the bitmap
			quad.setSize(width, height);
			// Maps the quad onto the used part of the bitmap only: 100x40 px in a 128x64 bitmap
			// gives 0.78125 by 0.625.
			quad.setUnscaledTexCoords(0, 0, textureWidth, textureHeight);

			return bmp;
		}

		/**
		 * Left empty so that bind keeps bmp for reuse on the next text change.
		 */
		@Override
		protected void autorelease() {
		}
	}

	/**
	 * A stroke above 0 adds an outline drawn beneath the text, with line width stroke - 2, while
	 * measure pads by the full stroke.
	 */
	public GLText(GLScreen s, float x, float y, float ylength, Typeface font, int textSize,
			float stroke) {
		super(s, x, y, 0, ylength);
		if (stroke > 0) {
			strokeWidth = stroke;
			strokePaint = new Paint();
			strokePaint.setTextAlign(Paint.Align.CENTER);
			strokePaint.setTextSize(textSize);
			strokePaint.setTypeface(font);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(stroke - 2);
			strokePaint.setAntiAlias(true);
		}
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(font);
		textPaint.setAntiAlias(true);
		quad.tex = new GLTextTexture();
	}

	/**
	 * Width is the sum of the character widths plus twice the shadow plus the stroke width. World
	 * width keeps the pixel aspect at the fixed height: 200x50 px at height 1.26 gives 5.04.
	 */
	public void measure() {
		Paint p = (strokePaint == null ? textPaint : strokePaint);
		p.getTextWidths(text, charwidths);
		yoff = -p.ascent() + shadow;
		xoff = shadow;
		pixelHeight = p.getTextSize();
		pixelWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			pixelWidth += charwidths[i];
		}
		pixelWidth += shadow * 2 + strokeWidth;
		pixelHeight += shadow * 2 + strokeWidth;
		// Happens only with empty text and no shadow or stroke.
		if (pixelWidth == 0)
			pixelWidth = 1;

		width = quad.span.x = height * pixelWidth / pixelHeight;
	}

	public void setShadowLayer(int shadowSize, int shadowColour) {
		textPaint.setShadowLayer(shadowSize, 0, 0, shadowColour);
		shadow = shadowSize;
		quad.tex.needsUpdate = true;
	}

	/**
	 * Does not flag the texture, so it shows from the next setText or setShadowLayer.
	 */
	public void setGradient(int start, int end) {
		textPaint.setShader(new LinearGradient(0, 0, 0, textPaint.getTextSize(), new int[] {
				start, end
		}, new float[] {
				0, 1
		}, Shader.TileMode.CLAMP));
	}

	public void setText(String s) {
		text = s;
		quad.tex.needsUpdate = true;
	}
}
