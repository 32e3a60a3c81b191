/*
 * Exposes a purchasable item's id, price and optional ProductType.
 */
package pellevan.saykit.core

interface PurchaseInfo {
    val price: Price

    val id: String

    val type: ProductType?
}
