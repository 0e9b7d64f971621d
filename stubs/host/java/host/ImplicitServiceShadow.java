package host;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: a bind with an implicit service intent goes to the service the package manager
 * resolves it to, or fails when none is installed, as the device does for the app's target SDK
 * (15). Robolectric refuses every implicit service intent, as the device does only from target
 * SDK 21 on.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (intent.getComponent() == null && intent.getPackage() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
			if (info == null)
				return false;
			intent = new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		return super.bindService(intent, connection, flags);
	}
}
