/*
 * A product as the game describes it in the JSON of the purchase calls.
 */
package pellevan.saykit.core

import com.google.gson.annotations.SerializedName

internal data class ProductInfoTransfer(
    val productId: String?,
    val productKind: ProductKind?,
    val localizedPrice: String?,
    val currencyCode: String?,
)

internal enum class ProductKind {
    @SerializedName("Consumable") CONSUMABLE,
    @SerializedName("NonConsumable") NON_CONSUMABLE,
    @SerializedName("Subscription") SUBSCRIPTION,
}
