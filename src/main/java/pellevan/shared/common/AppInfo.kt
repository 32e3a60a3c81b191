package pellevan.shared.common

import android.content.Context

/**
 * The host application's package and version, read once.
 */
class AppInfo(context: Context) {
    val packageName: String = context.packageName
    val version: Version = context.packageManager.getPackageInfo(packageName, 0).let {
        Version(it.versionName.orEmpty(), it.longVersionCode.toInt())
    }

    class Version(val name: String, val code: Int)
}
