package common;

import android.opengl.GLSurfaceView;

/**
 * Calls that exist from API level 11 on; callers check Build.VERSION.SDK_INT first.
 */
public class ApiLevel11 {

	public static void setPreserveEGLContextOnPause(GLSurfaceView view, boolean preserve) {
		view.setPreserveEGLContextOnPause(preserve);
	}
}
