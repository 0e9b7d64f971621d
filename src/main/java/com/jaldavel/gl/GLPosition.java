package com.jaldavel.gl;

import android.opengl.Matrix;

/**
 * A position and its angles in degrees. rotationMatrix follows angle only after
 * updateRotateMatrix.
 */
public class GLPosition {
	public GLFloat3 pos;
	public GLFloat3 angle;
	public float[] rotationMatrix = new float[16];

	public GLPosition() {
		this(new GLFloat3(), new GLFloat3());
	}

	/**
	 * Copies the values, so later changes to p do not move this position.
	 */
	public GLPosition(GLPosition p) {
		this(new GLFloat3(p.pos), new GLFloat3(p.angle));
	}

	public GLPosition(GLFloat3 pos, GLFloat3 angle) {
		this.pos = pos;
		this.angle = angle;
		updateRotateMatrix();
	}

	/**
	 * Rotates about x, then y, then z, each about the object's own axes.
	 */
	public void updateRotateMatrix() {
		Matrix.setIdentityM(rotationMatrix, 0);
		Matrix.rotateM(rotationMatrix, 0, angle.x, 1, 0, 0);
		Matrix.rotateM(rotationMatrix, 0, angle.y, 0, 1, 0);
		Matrix.rotateM(rotationMatrix, 0, angle.z, 0, 0, 1);
	}

	public float distanceFrom(GLFloat3 p) {
		float dx = pos.x - p.x;
		float dy = pos.y - p.y;
		float dz = pos.z - p.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
