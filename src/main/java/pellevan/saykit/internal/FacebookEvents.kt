/*
 * The facade's way to Facebook app events: each event goes through the locator's Facebook event
 * logger, which initializes the Facebook SDK when it is first created.
 */
package pellevan.saykit.internal

import android.os.Bundle

object FacebookEvents {
    fun logEvent(name: String, valueToSum: Float, params: Bundle?) {
        ServiceLocator.facebookLogger.logEvent(name, valueToSum.toDouble(), params)
    }
}
