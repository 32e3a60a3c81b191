package pellevan.shared.util

import android.app.Activity
import android.content.Context

/**
 * The application context that the shared module's managers work with.
 */
lateinit var sharedContext: Context
    private set

fun Activity.initSharedModule() {
    sharedContext = applicationContext
}
