package pellevan.saykit.core

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import pellevan.saykit.internal.ServiceLocator

/**
 * Whether the app holds a runtime permission. Below Android 13 posting notifications needs none.
 */
class PermissionManager(val dependencies: ServiceLocator) {
    fun hasPermission(permission: String): Boolean =
        (permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ||
            dependencies.application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
