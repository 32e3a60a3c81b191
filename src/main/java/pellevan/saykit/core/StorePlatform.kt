/*
 * Store kinds with Gson names; the Platform constant reads and writes as "AppStore".
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

internal enum class StorePlatform {
    @SerializedName(value = "AppStore") Platform,
    @SerializedName(value = "SayPay") SayPay,
    @SerializedName(value = "Amazon") Amazon,
}
