/*
 * Builds a nine-patch, a textured 3x3 grid of cells whose border cells keep a fixed world size
 * while the middle row and column stretch. The constructor splits the texture into pixel columns
 * lw/mw/rw and rows lh/mh/rh and writes the texture coordinates once. setSize then writes vertex
 * positions for a given width and height. Until it runs, every vertex sits at the origin. Both
 * write cells row by row, left to right, with the same corner order, so each vertex lines up with
 * its texture coordinate.
 */
package com.jaldavel.gl;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class GLNinepatch extends GLModelObject
{
	private static final String TAG = "GLNinepatch";

	/**
	 * Vertices are not shared: each triangle has its own three, and the indices are just 0..n-1. A
	 * 3x3 grid gives 9 quads, 18 triangles and 54 vertices, so 648 bytes of positions, 108 bytes
	 * of indices and 432 bytes of texture coordinates.
	 */
	public class GLGrid extends GLModel
	{
		public GLGrid(int quadsX, int quadsY)
		{
			int numQuads = quadsX * quadsY;
			int numTriangles = numQuads * 2;
			numVertexes = numTriangles * 3;

			ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * numVertexes);
	    	vbb.order(ByteOrder.nativeOrder());
	    	mVertexBuffer = vbb.asFloatBuffer();
	    	
	    	ByteBuffer ibb = ByteBuffer.allocateDirect(3 * 2 * numTriangles);
	    	ibb.order(ByteOrder.nativeOrder());
	    	mIndexBuffer = ibb.asShortBuffer();
	    	mIndexBuffer.position(0);
	    	for (int i = 0; i < numTriangles; i++)
	    	{
		    	mIndexBuffer.put((short)(i * 3 + 0));
		    	mIndexBuffer.put((short)(i * 3 + 1));
		    	mIndexBuffer.put((short)(i * 3 + 2));
		    }
	    	mIndexBuffer.position(0);
	    	
			vbb = ByteBuffer.allocateDirect(2 * 4 * numTriangles * 3);
	    	vbb.order(ByteOrder.nativeOrder());
	    	texBuff = vbb.asFloatBuffer();
		}
		
		@Override
		public void draw(GL10 gl)			
		{
			draw(gl, GL10.GL_TRIANGLES);
		}

	}
	
	
	private float widthLeft;
	private float widthRight;
	private float heightTop;
	private float heightBottom;
	
	public GLNinepatch(Context context, String textureFileName, int lw, int mw, int rw, int lh, int mh, int rh, float widthInWorldUnits)
	{
		model = new GLGrid(3, 3);
        model.tex = new GLTexture.GLAutoreleaseAssetTexture(context, textureFileName);
        
		int w = lw + mw + rw;
		int h = lh + mh + rh;
		// One pixel in texture space; e.g. lw 8, mw 16, rw 8 give w 32, so s1 is 0.25, s2 is 0.75
		// and s3 is 1.
		float onex = (1.0f / w);
		float oney = (1.0f / h);

		// All four border sizes use the same factor, widthInWorldUnits / w; e.g. 2 world units, lw
		// 8 and w 32 give 0.5.
		widthLeft = (((float)lw) / w) * widthInWorldUnits;
		widthRight = (((float)rw) / w) * widthInWorldUnits;
		heightTop = (((float)lh) / w) * widthInWorldUnits;
		heightBottom = (((float)rh) / w) * widthInWorldUnits;
		
		float s0 = 0;
		float s1 = s0 + (lw) * onex;
		float s2 = s1 + (mw) * onex;
		float s3 = s2 + (rw) * onex;

		float t0 = 0; 
		float t1 = t0 + (lh) * oney;
		float t2 = t1 + (mh) * oney;
		float t3 = t2 + (rh) * oney;

		// Rewinding before the writes starts them at slot 0; rewinding after lets GL read from the
		// start.
		model.texBuff.position(0);
		putquad(s0, t0, s1, t1);
		putquad(s1, t0, s2, t1);
		putquad(s2, t0, s3, t1);

		putquad(s0, t1, s1, t2);
		putquad(s1, t1, s2, t2);
		putquad(s2, t1, s3, t2);

		putquad(s0, t2, s1, t3);
		putquad(s1, t2, s2, t3);
		putquad(s2, t2, s3, t3);

		model.texBuff.position(0);
	}
	
	/**
	 * Writes two triangles, (s1,t1)(s1,t2)(s2,t1) and (s1,t2)(s2,t2)(s2,t1), sharing the diagonal
	 * from (s1,t2) to (s2,t1).
	 */
	private void putquad(float s1, float t1, float s2, float t2)
	{
		model.texBuff.put(s1);
		model.texBuff.put(t1);
		
		model.texBuff.put(s1);
		model.texBuff.put(t2);
		
		model.texBuff.put(s2);
		model.texBuff.put(t1);
		

		model.texBuff.put(s1);
		model.texBuff.put(t2);
		
		model.texBuff.put(s2);
		model.texBuff.put(t2);

		model.texBuff.put(s2);
		model.texBuff.put(t1);
	}

	/**
	 * Uses the same corner order as putquad, with z fixed at 0, so positions pair one-to-one with
	 * texture coordinates.
	 */
	private void putquadv(float x1, float y1, float x2, float y2)
	{
		model.mVertexBuffer.put(x1);
		model.mVertexBuffer.put(y1);
		model.mVertexBuffer.put(0);
		
		model.mVertexBuffer.put(x1);
		model.mVertexBuffer.put(y2);
		model.mVertexBuffer.put(0);
		
		model.mVertexBuffer.put(x2);
		model.mVertexBuffer.put(y1);
		model.mVertexBuffer.put(0);
		

		model.mVertexBuffer.put(x1);
		model.mVertexBuffer.put(y2);
		model.mVertexBuffer.put(0);
		
		model.mVertexBuffer.put(x2);
		model.mVertexBuffer.put(y2);
		model.mVertexBuffer.put(0);

		model.mVertexBuffer.put(x2);
		model.mVertexBuffer.put(y1);
		model.mVertexBuffer.put(0);
	}

	 
	public void setSize(float width, float height)
	{
		model.mVertexBuffer.position(0);
		
		// E.g. width 4 with 0.5-wide borders gives columns -2, -1.5, 1.5, 2. If width is below
		// widthLeft + widthRight, x1 passes x2 and the middle column turns inside out.
		float x0 = -width / 2;
		float x1 = x0 + widthLeft;
		float x3 = width / 2;
		float x2 = x3 - widthRight;

		// The first row of cells, heightTop tall, spans y0..y1 and is paired with texture rows
		// t0..t1.
		float y0 = -height / 2;
		float y1 = y0 + heightTop; 
		float y3 = height / 2;
		float y2 = y3 - heightBottom;

		putquadv(x0, y0, x1, y1);
		putquadv(x1, y0, x2, y1);
		putquadv(x2, y0, x3, y1);
		
		putquadv(x0, y1, x1, y2);
		putquadv(x1, y1, x2, y2);
		putquadv(x2, y1, x3, y2);
		
		putquadv(x0, y2, x1, y3);
		putquadv(x1, y2, x2, y3);
		putquadv(x2, y2, x3, y3);

		model.mVertexBuffer.position(0);
	}

}
