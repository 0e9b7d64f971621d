/*
 * Holds a mesh as direct buffers of xyz vertices, st texture coordinates and short indices, plus
 * an optional texture and a bounding box, and draws it with GL10 client arrays. Subclasses fill
 * the buffers, either with the v and ft helpers or directly. v and ft write relatively and advance
 * buffer positions, so the positions need resetting to 0 before drawing, as the subclasses do.
 */
package com.jaldavel.gl;

import common.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLModel
{
	private static final String TAG = "GLModel";

	public FloatBuffer mVertexBuffer;
	public ShortBuffer mIndexBuffer;
	protected FloatBuffer texBuff;
	public GLTexture tex;
	public int[] buffers = new int[2];
	public int numVertexes = 0;
	/**
	 * The box starts inverted, with min at 10000 and max at -10000.
	 */
	public GLFloat3 min = new GLFloat3(10000.0f);
	public GLFloat3 max = new GLFloat3(-10000.0f);
	public GLFloat3 span = new GLFloat3();
	
	/**
	 * Requires min and max to already bound the numVertexes xyz triples; e.g. min.x 2 and max.x 6
	 * give span 2 and centre 4, so x 6 becomes 2 and the box becomes -2..2. Absolute get and put
	 * leave the buffer position unchanged.
	 */
	public void centerOnOrigin()
	{
		span.x = (max.x - min.x) / 2;
		span.y = (max.y - min.y) / 2;
		span.z = (max.z - min.z) / 2;
		
		for (int i = 0; i < numVertexes; i++)
		{
			float xx = mVertexBuffer.get(i * 3 + 0);
			float yy = mVertexBuffer.get(i * 3 + 1);
			float zz = mVertexBuffer.get(i * 3 + 2);
			
			xx -= (min.x + span.x);
			yy -= (min.y + span.y);
			zz -= (min.z + span.z);

			mVertexBuffer.put(i * 3 + 0, xx);
			mVertexBuffer.put(i * 3 + 1, yy);
			mVertexBuffer.put(i * 3 + 2, zz);
		}
		
		min.x = -span.x;
		max.x = span.x;
		min.y = -span.y;
		max.y = span.y;
		min.z = -span.z;
		max.z = span.z;
	}

	public void draw(GL10 gl)
	{
		draw(gl, GL10.GL_TRIANGLES);
	}
	
	public void draw(GL10 gl, int type)
	{
		if (tex != null)
			tex.bind(gl);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		// Count is the index buffer's capacity, so every slot is drawn whatever its position.
		gl.glDrawElements(type, mIndexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
	}

	protected void v(float x, float y, float z)
	{
		mVertexBuffer.put(x);
		mVertexBuffer.put(y);
		mVertexBuffer.put(z);
		Log.d("Model", "v {" + x + "," + y + "," + z + "}");
	}

	/**
	 * The short cast keeps the low 16 bits, so index 40000 becomes a negative short that
	 * GL_UNSIGNED_SHORT reads back as 40000.
	 */
	protected void ft(int ver1, int ver2, int ver3)
	{
		mIndexBuffer.put((short)ver1);
		mIndexBuffer.put((short)ver2);
		mIndexBuffer.put((short)ver3);
		Log.d("Model", "ft {" + ver1 + "," + ver2 + "," + ver3 + "}");
	}	
	
	protected void vput3(FloatBuffer fb, float x, float y, float z)
	{
		fb.put(x);
		fb.put(y);
		fb.put(z);
	}
	

}
