/*
 * Base for lazily uploaded GL textures. When needsUpdate is set, bind replaces any old texture
 * name, gets a bitmap from the subclass, sets filtering and wrapping, uploads the bitmap with an
 * optional hand-built mipmap chain, and then calls autorelease. The two subclasses supply a bitmap
 * that is held directly or decoded from an asset. The helpers pad bitmaps to power-of-two sizes
 * and record the fraction the image fills, for use as texture coordinates.
 */
package com.jaldavel.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.util.Log;

import com.telrilor.solitairetech.free.R;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLTexture {
	private static final String TAG = "GLTexture";

	/**
	 * autorelease recycles the bitmap after each upload, so a later rebuild needs another call to
	 * set.
	 */
	public static class GLAutoreleaseBitmapTexture extends GLTexture {
		protected Bitmap bitmap;

		public GLAutoreleaseBitmapTexture() {
		}

		public GLAutoreleaseBitmapTexture(Bitmap bmp) {
			set(bmp);
		}

		public void set(Bitmap bmp) {
			autorelease();
			bitmap = ensureBitmapIsPowerOfTwoAndUpdateMeasurements(bmp);
			needsUpdate = true;
		}

		@Override
		protected Bitmap getBitmap() {
			return bitmap;
		}

		@Override
		protected void autorelease() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * Decodes the asset on every upload. The sample size is resampleOverride, or, when that is 0,
	 * a static value shared by all instances and read once from resources; 2 halves both sides. On
	 * IOException the trace is printed and null is returned.
	 */
	public static class GLAutoreleaseAssetTexture extends GLTexture {
		protected Context context;
		protected String assetPath;
		private Bitmap bitmap;
		public int resampleOverride;
		private Bitmap.Config config;
		private static int inSampleSize;

		public GLAutoreleaseAssetTexture(Context ctx, String path) {
			this(ctx, path, Bitmap.Config.ARGB_8888);
		}

		public GLAutoreleaseAssetTexture(Context ctx, String path, Bitmap.Config cfg) {
			context = ctx;
			assetPath = path;
			config = cfg;
		}

		public void set(String path) {
			autorelease();
			assetPath = path;
			needsUpdate = true;
		}

		@Override
		protected Bitmap getBitmap() {
			if (inSampleSize == 0) {
				inSampleSize = context.getResources().getInteger(R.integer.cards_resample);
			}
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = config;
				options.inSampleSize = resampleOverride == 0 ? inSampleSize : resampleOverride;
				InputStream inputStream = context.getAssets().open(assetPath);
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
				bitmap = ensureBitmapIsPowerOfTwoAndUpdateMeasurements(bitmap);
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void autorelease() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * Scratch array shared by all instances, used only for glDeleteTextures.
	 */
	static int[] textureIds = new int[1];
	/**
	 * -1 means no GL name has been allocated yet.
	 */
	private int textureId = -1;
	public float textureWidth, textureHeight;
	public int texelWidth, texelHeight;
	public boolean repeat, needsUpdate = true, useMipmaps;

	// subclass responsibility
	protected abstract Bitmap getBitmap();

	protected abstract void autorelease();

	/**
	 * Needs a current GL context. The parameters and the upload apply to the bound texture, so
	 * glBindTexture must come first.
	 */
	public void bind(GL10 gl) {
		// in need of update but already have a texture, delete old one
		if (needsUpdate && textureId != -1) {
			textureIds[0] = textureId;
			gl.glDeleteTextures(1, textureIds, 0);
			textureId = -1;
		}
		// create texture
		if (textureId == -1) {
			int[] textureID = new int[1];
			gl.glGenTextures(1, textureID, 0);
			textureId = textureID[0];
		}
		// activate texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		if (needsUpdate) {
			Bitmap bmp = getBitmap();
			// GL_LINEAR_MIPMAP_NEAREST needs every level down to 1x1, which the loop below
			// uploads.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					useMipmaps ? GL10.GL_LINEAR_MIPMAP_NEAREST : GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, repeat ? GL10.GL_REPEAT
					: GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, repeat ? GL10.GL_REPEAT
					: GL10.GL_CLAMP_TO_EDGE);
			// use Android GLUtils to upload the bitmap to our texture
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

			if (useMipmaps) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				int level = 0;
				// Each level halves both sides, neither below 1, until both reach 1, e.g. 64x32
				// adds levels 1 to 6.
				while (w >= 2 || h >= 2) {
					w = Math.max(1, w / 2);
					h = Math.max(1, h / 2);
					Bitmap mipmap = Bitmap.createScaledBitmap(bmp, w, h, true);
					level++;
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, mipmap, 0);
					mipmap.recycle();
				}
			}

			// GL now holds a copy, so the subclass can release its bitmap.
			autorelease();
			needsUpdate = false;
		}
	}

	/**
	 * Rounds each side up to the next power of two and stores the used fraction: 300x128 becomes
	 * 512x128 with textureWidth 0.5859 and textureHeight 1. The source is recycled after copying,
	 * so callers must use only the returned bitmap.
	 */
	protected Bitmap ensureBitmapIsPowerOfTwoAndUpdateMeasurements(Bitmap bmp) {
		// look for non power of two sized bitmaps and copy them into a power of two sized one
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		texelWidth = w;
		texelHeight = h;

		boolean powerOfTwo = true;

		if ((w & (w - 1)) != 0) {
			int exp = (int) (Math.log(w) / Math.log(2));
			w = 1 << (exp + 1);
			powerOfTwo = false;
		}
		if ((h & (h - 1)) != 0) {
			int exp = (int) (Math.log(h) / Math.log(2));
			h = 1 << (exp + 1);
			powerOfTwo = false;
		}

		textureWidth = (float) texelWidth / w;
		textureHeight = (float) texelHeight / h;

		if (!powerOfTwo) {
			String msg = "Warning! Non pow2 texture! Was " + bmp.getWidth() + "x" + bmp.getHeight()
					+ ", boosting to " + w + "x" + h + ".";
			Log.w(TAG, msg);
			Bitmap bmp2 = Bitmap.createBitmap(w, h, bmp.getConfig());
			Canvas can = new Canvas(bmp2);
			can.drawBitmap(bmp, 0, 0, null);
			bmp.recycle();
			bmp = bmp2;
		}

		return bmp;
	}

	/**
	 * Keeps an existing bitmap that is already big enough, so its size only grows. When it must
	 * grow, each side becomes the larger of the old and required sizes, rounded up to a power of
	 * two. The fractions describe the required area. A null input gets a new ARGB_8888 bitmap.
	 */
	protected Bitmap ensureBitmapIsBigEnough(Bitmap bmp, int requiredWidth, int requiredHeight) {
		int w = 0, h = 0;
		if (bmp != null) {
			w = bmp.getWidth();
			h = bmp.getHeight();
		}
		boolean enlargeRequired = false;
		if (requiredWidth > w) {
			w = requiredWidth;
			enlargeRequired = true;
		}
		if (requiredHeight > h) {
			h = requiredHeight;
			enlargeRequired = true;
		}
		if (enlargeRequired) {
			if ((w & (w - 1)) != 0) {
				int exp = (int) (Math.log(w) / Math.log(2));
				w = 1 << (exp + 1);
			}
			if ((h & (h - 1)) != 0) {
				int exp = (int) (Math.log(h) / Math.log(2));
				h = 1 << (exp + 1);
			}
		}

		texelWidth = requiredWidth;
		texelHeight = requiredHeight;
		textureWidth = (float) requiredWidth / w;
		textureHeight = (float) requiredHeight / h;

		if (enlargeRequired) {
			Bitmap bmp2 = Bitmap.createBitmap(w, h, bmp != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888);
			if (bmp != null) {
				bmp.recycle();
			}
			bmp = bmp2;
		}

		return bmp;
	}

}
