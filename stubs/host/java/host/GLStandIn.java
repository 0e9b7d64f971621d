/*
 * Calls arrive by method name through a dynamic proxy. When call gives null, the proxy answers
 * with the return type's zero, so glGetError always gives 0 and glIsEnabled false, unlike OpenGL
 * ES.
 */
package host;

import android.opengl.Matrix;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL stand-in for the host: not a renderer. It hands out texture and buffer names and keeps the
 * projection, modelview and texture matrix stacks, so glGetFloatv of a matrix answers what the
 * code set (touch picking unprojects with those matrices). Every other call does nothing and
 * answers 0, false or null.
 */
public class GLStandIn {
	private final Deque<float[]> projection = new ArrayDeque<float[]>();
	private final Deque<float[]> modelview = new ArrayDeque<float[]>();
	private final Deque<float[]> texture = new ArrayDeque<float[]>();
	private Deque<float[]> current = modelview;
	private int lastName;

	public static GL11 create() {
		final GLStandIn gl = new GLStandIn();
		return (GL11) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
					Object answer = gl.call(method.getName(), args);
					if (answer != null)
						return answer;
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					if (type == float.class)
						return 0f;
					return null;
				});
	}

	private GLStandIn() {
		for (Deque<float[]> stack : new Deque[] { projection, modelview, texture })
			stack.push(identity());
	}

	private static float[] identity() {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
	}

	private void multiply(float[] m, int offset) {
		float[] result = new float[16];
		Matrix.multiplyMM(result, 0, current.peek(), 0, m, offset);
		System.arraycopy(result, 0, current.peek(), 0, 16);
	}

	private static float f(Object[] args, int i) {
		return ((Number) args[i]).floatValue();
	}

	private Object call(String name, Object[] a) {
		float[] m = new float[16];
		switch (name) {
		case "glMatrixMode":
			int mode = (Integer) a[0];
			current = mode == GL10.GL_PROJECTION ? projection : mode == GL10.GL_TEXTURE ? texture : modelview;
			return null;
		case "glLoadIdentity":
			Matrix.setIdentityM(current.peek(), 0);
			return null;
		case "glLoadMatrixf":
			System.arraycopy((float[]) a[0], (Integer) a[1], current.peek(), 0, 16);
			return null;
		case "glPushMatrix":
			current.push(current.peek().clone());
			return null;
		case "glPopMatrix":
			// Popping the last matrix is ignored here, whereas OpenGL ES raises
			// GL_STACK_UNDERFLOW.
			if (current.size() > 1)
				current.pop();
			return null;
		case "glMultMatrixf":
			multiply((float[]) a[0], (Integer) a[1]);
			return null;
		case "glTranslatef":
			Matrix.translateM(current.peek(), 0, f(a, 0), f(a, 1), f(a, 2));
			return null;
		case "glScalef":
			Matrix.scaleM(current.peek(), 0, f(a, 0), f(a, 1), f(a, 2));
			return null;
		case "glRotatef":
			Matrix.setRotateM(m, 0, f(a, 0), f(a, 1), f(a, 2), f(a, 3));
			multiply(m, 0);
			return null;
		case "glOrthof":
			Matrix.orthoM(m, 0, f(a, 0), f(a, 1), f(a, 2), f(a, 3), f(a, 4), f(a, 5));
			multiply(m, 0);
			return null;
		case "glFrustumf":
			Matrix.frustumM(m, 0, f(a, 0), f(a, 1), f(a, 2), f(a, 3), f(a, 4), f(a, 5));
			multiply(m, 0);
			return null;
		case "glGetFloatv":
			int pname = (Integer) a[0];
			float[] source = pname == GL11.GL_MODELVIEW_MATRIX ? modelview.peek()
					: pname == GL11.GL_PROJECTION_MATRIX ? projection.peek()
					: pname == GL11.GL_TEXTURE_MATRIX ? texture.peek() : null;
			// Any other parameter, or a FloatBuffer target, leaves the output untouched, unlike
			// OpenGL ES, which writes the value.
			if (source != null && a[1] instanceof float[])
				System.arraycopy(source, 0, (float[]) a[1], (Integer) a[2], 16);
			return null;
		case "glGenTextures":
		case "glGenBuffers":
			// The IntBuffer overloads get no names here, unlike OpenGL ES, which fills the buffer.
			if (a[1] instanceof int[])
				for (int i = 0; i < (Integer) a[0]; i++)
					((int[]) a[1])[(Integer) a[2] + i] = ++lastName;
			return null;
		default:
			return null;
		}
	}
}
