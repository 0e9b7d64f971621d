/*
 * Holds a four-vertex rectangle drawn as a triangle strip. Vertices are ordered top-right,
 * top-left, bottom-right, bottom-left, so the strip's two triangles cover it. Texture coordinates
 * follow the same corner order. The constructor allocates all three buffers. The setters rewrite
 * them in place and rewind to position 0 so GL reads from the start.
 */
package com.jaldavel.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class GLQuad extends GLModel
{
	public GLQuad(float width, float height, float smax, float tmax)
	{
		// Centres on the origin; e.g. width 2 and height 1 give left -1, top 0.5, right 1, bottom
		// -0.5.
		this(-width / 2, height / 2, width / 2, -height / 2, smax, tmax);
	}
	
	public GLQuad(float left, float top, float right, float bottom, float smax, float tmax)
	{
		numVertexes = 4;
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * numVertexes * 3);
	    vbb.order(ByteOrder.nativeOrder());
	    mVertexBuffer = vbb.asFloatBuffer();

	    // Also replaces the inverted starting box inherited from GLModel with the real corners.
	    setCorners(left, top, right, bottom);
	    
	    // Two bytes per short, holding the indices 0..3 in strip order.
	    ByteBuffer ibb = ByteBuffer.allocateDirect(2 * numVertexes);
    	ibb.order(ByteOrder.nativeOrder());
    	mIndexBuffer = ibb.asShortBuffer();
    	for (int i = 0; i < 4; i++)
	    	mIndexBuffer.put((short)i); 
    	mIndexBuffer.position(0);
    	

	    vbb = ByteBuffer.allocateDirect(4 * 2 * numVertexes);
	    vbb.order(ByteOrder.nativeOrder());
	    texBuff = vbb.asFloatBuffer();
	    // tex is still null here, so these coordinates go in unscaled.
	    setTexCoords(0, 0, smax, tmax);
	}	

	/**
	 * When a texture is set, the arguments are multiplied by its texture size;
	 * setUnscaledTexCoords always writes them unscaled.
	 */
	public void setTexCoords(float smin, float tmin, float smax, float tmax)
	{
		if (tex != null)
		{
			// E.g. textureWidth 0.75 turns smax 1 into 0.75.
			smin = smin * tex.textureWidth;
			smax = smax * tex.textureWidth;
			tmin = tmin * tex.textureHeight;
			tmax = tmax * tex.textureHeight;
		}

		texBuff.position(0);
		texBuff.put(smax);
		texBuff.put(tmin);
		
		texBuff.put(smin);
		texBuff.put(tmin);

		texBuff.put(smax);
		texBuff.put(tmax);
		
		texBuff.put(smin);
		texBuff.put(tmax);

		texBuff.position(0);
	}
	
	public void setUnscaledTexCoords(float smin, float tmin, float smax, float tmax)
	{
		texBuff.position(0);
		texBuff.put(smax);
		texBuff.put(tmin);
		
		texBuff.put(smin);
		texBuff.put(tmin);

		texBuff.put(smax);
		texBuff.put(tmax);
		
		texBuff.put(smin);
		texBuff.put(tmax);

		texBuff.position(0);
	}
	
	/**
	 * Takes arbitrary 3D corners, but unlike the four-float overload it leaves min, max and span
	 * unchanged.
	 */
	public void setCornersEx(GLFloat3 tl, GLFloat3 tr, GLFloat3 bl, GLFloat3 br)		
	{
		float[] verts = new float[] {
				tr.x, tr.y, tr.z,
				tl.x, tl.y, tl.z,
				br.x, br.y, br.z,
				bl.x, bl.y, bl.z, };

		setCorners(verts);
	}
	
	public void setCorners(float left, float top, float right, float bottom)		
	{
		float[] verts = new float[] {
			right, top, 0,
			left, top, 0,
			right, bottom, 0,
			left, bottom, 0, };

		setCorners(verts);
		
		min.x = left;
		min.y = bottom;
		max.x = right;
		max.y = top;
		
		// Here span is the full extent, e.g. left -1 and right 1 give 2, while setSize stores half
		// sizes.
		span.x = right - left;
		span.y = top - bottom;
	}
	
	private void setCorners(float[] verts)
	{
		mVertexBuffer.position(0);
		mVertexBuffer.put(verts);
		
		mVertexBuffer.position(0);
	}
	
	/**
	 * Re-centres on the origin without updating min or max.
	 */
	public void setSize(float width, float height)
	{
		mVertexBuffer.position(0);
		float halfWidth = width / 2;
		float halfHeight = height / 2;

		span.x = halfWidth;
		span.y = halfHeight;
		
		float[] verts = new float[] {
			halfWidth, halfHeight, 0,
			-halfWidth, halfHeight, 0,
			halfWidth, -halfHeight, 0,
			-halfWidth, -halfHeight, 0, };
		mVertexBuffer.put(verts);
		
		mVertexBuffer.position(0);

		if (tex != null)
		{
			// Shifts s by half a texel, e.g. texelWidth 64 gives 1/128. Unlike setTexCoords, which
			// puts smax on the first (right) vertex, this writes s from low to high in vertex
			// order.
			float halftex = 1.0f / tex.texelWidth / 2;

			texBuff.position(0);
			texBuff.put(halftex);
			texBuff.put(0);
			
			texBuff.put(tex.textureWidth + halftex);
			texBuff.put(0);
	
			texBuff.put(halftex);
			texBuff.put(tex.textureHeight);
			texBuff.put(tex.textureWidth + halftex);
			texBuff.put(tex.textureHeight);
	
			texBuff.position(0);
		}
	}	

	
	@Override
	public void draw(GL10 gl)
	{
		draw(gl, GL10.GL_TRIANGLE_STRIP);
	}
}
