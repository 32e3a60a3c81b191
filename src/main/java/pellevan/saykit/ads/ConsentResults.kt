/*
 * What the steps of Google's consent flow answer: the consent status after an update, whether a
 * form loaded, and how a request for consent ended.
 */
package pellevan.saykit.ads

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

sealed class ConsentStatus
object ConsentStatusRequired : ConsentStatus()
object ConsentStatusNotRequired : ConsentStatus()
object ConsentStatusObtained : ConsentStatus()
object ConsentStatusUnknown : ConsentStatus()

sealed class ConsentResult
class ConsentGranted : ConsentResult()
class ConsentTimeout : ConsentResult()
class ConsentError(val formError: FormError? = null) : ConsentResult() {
    override fun toString() = "ConsentError($formError)"
}

sealed class LoadResult
class LoadSuccess(private val holder: ConsentFormHolder) : LoadResult() {
    fun result() = holder
}
class LoadFailure(val error: FormError) : LoadResult() {
    override fun toString() = "LoadFailure($error)"
}

class ConsentFormHolder(val consentForm: ConsentForm)
