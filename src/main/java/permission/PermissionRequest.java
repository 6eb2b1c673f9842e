package permission;

import com.gun0912.tedpermission.PermissionBuilder;

/**
 * The app's permission request: TedPermission's builder (permissions, listener, rationale and
 * denied messages); check() asks for the permissions that are not granted yet and answers the
 * listener.
 */
public class PermissionRequest extends PermissionBuilder<PermissionRequest> {

	public static PermissionRequest create() {
		return new PermissionRequest();
	}

	public void check() {
		checkPermissions();
	}
}
