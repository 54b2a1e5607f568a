package compat;

import android.app.Notification;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

/**
 * Platform calls that exist only from API 29; callers check the level first.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    // The management service, notification id 2, runs as a connected-device service.
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    // The encoder service, notification id 1, with the types it computed.
    public static void startWithTypes(Service service, Notification notification, int types) {
        service.startForeground(1, notification, types);
    }

    public static void startWithMediaPlaybackType(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    // The role the setup asks for is the Home app role.
    public static boolean isRoleAvailable(RoleManager roles) {
        return roles.isRoleAvailable(RoleManager.ROLE_HOME);
    }

    public static boolean isRoleHeld(RoleManager roles) {
        return roles.isRoleHeld(RoleManager.ROLE_HOME);
    }

    public static Intent createRequestRoleIntent(RoleManager roles) {
        return roles.createRequestRoleIntent(RoleManager.ROLE_HOME);
    }
}
