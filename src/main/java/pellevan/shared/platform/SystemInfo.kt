package pellevan.shared.platform

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * The device, its memory in bytes and its screen, read from the system on each call.
 */
class SystemInfo(private val context: Context) {
    fun getDevice(): Device = Device(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(), "Android ${Build.VERSION.RELEASE}")

    fun calculateRam(): Ram {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return Ram(info.totalMem, info.availMem)
    }

    fun calculateScreen(): Screen = Screen(context.resources.displayMetrics.densityDpi)

    class Device(val manufacturer: String, val model: String, val os: String)

    class Ram(val total: Long, val available: Long)

    class Screen(val dpi: Int)
}
