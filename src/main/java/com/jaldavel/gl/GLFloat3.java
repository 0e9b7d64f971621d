package com.jaldavel.gl;

/**
 * Three floats used as a point, a vector or a set of angles in degrees. The vector methods write
 * their result into this object.
 */
public class GLFloat3 {
	public float x, y, z;

	public GLFloat3() {
	}

	public GLFloat3(float v) {
		x = y = z = v;
	}

	public GLFloat3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public GLFloat3(GLFloat3 f) {
		this(f.x, f.y, f.z);
	}

	public void reset() {
		x = y = z = 0;
	}

	public void add(GLFloat3 f) {
		x += f.x;
		y += f.y;
		z += f.z;
	}

	/**
	 * this = a - b
	 */
	public void sub(GLFloat3 a, GLFloat3 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}

	/**
	 * this = s * f
	 */
	public void scale(float s, GLFloat3 f) {
		x = s * f.x;
		y = s * f.y;
		z = s * f.z;
	}

	public float dot(GLFloat3 f) {
		return x * f.x + y * f.y + z * f.z;
	}

	/**
	 * this = a x b; a and b must not be this object.
	 */
	public void cross(GLFloat3 a, GLFloat3 b) {
		x = a.y * b.z - a.z * b.y;
		y = a.z * b.x - a.x * b.z;
		z = a.x * b.y - a.y * b.x;
	}

	/**
	 * Brings each angle into 0..360, e.g. 360 becomes 0 and -90 becomes 270.
	 */
	public void normalizeAngle() {
		x = normalize(x);
		y = normalize(y);
		z = normalize(z);
	}

	private static float normalize(float a) {
		a %= 360;
		return a < 0 ? a + 360 : a;
	}
}
