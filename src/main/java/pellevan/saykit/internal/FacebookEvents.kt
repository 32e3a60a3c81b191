/*
 * The facade's way to Facebook app events: each event goes through the locator's Facebook event
 * logger, which initializes the Facebook SDK when it is first created.
 */
package pellevan.saykit.internal

import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency

object FacebookEvents {
    /** Set once init has reported the app's activation to Facebook. */
    @Volatile
    var isAppActivated = false

    fun logger() = ServiceLocator.facebookLogger

    fun logEvent(name: String, valueToSum: Float, params: Bundle?) {
        ServiceLocator.facebookLogger.logEvent(name, valueToSum.toDouble(), params)
    }

    fun logPurchase(amount: Float, currency: String) {
        logger().logger.logPurchase(BigDecimal(amount.toString()), Currency.getInstance(currency))
    }
}
