/*
 * What InstallReferrerFetcher read: the referrer details, a failure while reading them, or the
 * response code that kept the connection from giving any.
 */
package pellevan.saykit.ads

sealed class ReferrerResult {
    object FEATURE_NOT_SUPPORTED : ReferrerResult()
    object SERVICE_UNAVAILABLE : ReferrerResult()
    object DEVELOPER_ERROR : ReferrerResult()
    object SERVICE_DISCONNECTED : ReferrerResult()
    object UNKNOWN : ReferrerResult()
    class UNKNOWN_CODE(val code: Int) : ReferrerResult()
}

class ReferrerInfo(val installBegin: Long, val referrerClick: Long, val installReferrer: String?) : ReferrerResult()

class ReferrerError(val e: Throwable) : ReferrerResult()
