/*
 * Holds an in-app product's id, type, name, description and price with value semantics. Two
 * instances are equal only when all five fields match, and the hash mixes the same five fields, so
 * equal products hash alike.
 */
package pellevan.saykit.core

class InAppProduct(
    override val id: String,
    override val type: ProductType?,
    val name: String,
    val description: String,
    override val price: Price,
) : PurchaseInfo {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InAppProduct) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (price != other.price) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = id.hashCode()
        // A null type contributes 0, so a product without a type still hashes consistently.
        hash = hash * 31 + (type?.hashCode() ?: 0)
        hash = hash * 31 + name.hashCode()
        hash = hash * 31 + description.hashCode()
        hash = hash * 31 + price.hashCode()
        return hash
    }

    override fun toString(): String {
        // The label reads InApp rather than the class name.
        return "InApp(id=$id, type=$type, name=$name, description=$description, price=$price)"
    }
}
