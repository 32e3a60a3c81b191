/*
 * Watches the device's power-save mode and thermal status. start() keeps the latest thermal status
 * name in thermalState, which stays empty until then, and logs each power-save change.
 */
package pellevan.saykit.internal

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import pellevan.saykit.core.PowerSaveReceiver

/**
 * Each start() call registers another power-save receiver and thermal listener. Power-save changes
 * are handed to the callback through PowerSaveReceiver.
 */
class PowerTrackerImpl(val dependencies: ServiceLocator) {
    private val context: Context = dependencies.application
    val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Written from the thermal callback and read by other threads, so writes must be visible
     * without locking.
     */
    @Volatile
    var thermalState: String = ""
        private set

    fun start() {
        observePowerSaveMode { dependencies.logger.log("[PowerTracker] powerSaveMode=$it") }
        observeThermalStatus { thermalState = it.name }
    }

    fun observePowerSaveMode(onPowerSaveModeChanged: (isPowerSaveMode: Boolean) -> Unit) {
        // Reports the current mode once before registering, so the callback has a value without
        // waiting for a broadcast.
        onPowerSaveModeChanged(powerManager.isPowerSaveMode)

        val powerSaveModeReceiver = PowerSaveReceiver(onPowerSaveModeChanged, this )
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        context.registerReceiver(powerSaveModeReceiver, filter)
    }

    fun observeThermalStatus(onThermalStatusChanged: (thermalStatus: ThermalStatus) -> Unit) {
        // The thermal status API exists only from Android Q onward.
        val initValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                onThermalStatusChanged(parseThermalStatus(status))
            }
            try {
                powerManager.addThermalStatusListener(listener)
                // On success the early return skips the initial callback below, so thermalState
                // changes only when the listener fires.
                return
            } catch (ex: Throwable) {
                val message = "[PowerHandler][initThermalState]"
                dependencies.logger.exception(message, ex)
                dependencies.eventSender.logEvent(
                    "sk_exception",
                    extra1 = message,
                    extra2 = ex.message,
                )
                dependencies.crashlytics.crashlytics.recordException(ex)

                // After a failed registration, or before Q, the callback gets a status with code 0
                // whose name, "error" or "unsupported", ends up in thermalState.
                ThermalStatus("error", 0, "")
            }
        } else {
            ThermalStatus("unsupported", 0, "")
        }
        onThermalStatusChanged(initValue)
    }

    /**
     * Codes the when does not list become "unknown" but keep their raw code.
     */
    private fun parseThermalStatus(status: Int): ThermalStatus =
        when (status) {
            PowerManager.THERMAL_STATUS_NONE -> ThermalStatus("none", status, "Not under throttling")
            PowerManager.THERMAL_STATUS_LIGHT -> ThermalStatus("light", status, "Light throttling where UX is not impacted")
            PowerManager.THERMAL_STATUS_MODERATE -> ThermalStatus("moderate", status, "Moderate throttling where UX is not largely impacted")
            PowerManager.THERMAL_STATUS_SEVERE -> ThermalStatus("severe", status, "Severe throttling where UX is largely impacted")
            PowerManager.THERMAL_STATUS_CRITICAL -> ThermalStatus("critical", status, "Platform has done everything to reduce power")
            PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalStatus(
                "emergency",
                status,
                "Key components in platform are shutting down due to thermal condition. Device functionalities will be limited.",
            )
            PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalStatus("shutdown", status, "Need shutdown immediately")
            else -> ThermalStatus("unknown", status, "Unknown")
        }
}

/**
 * start() keeps only name; code and description reach direct callers of observeThermalStatus.
 */
class ThermalStatus(val name: String, val code: Int, val description: String)
