/*
 * The three kinds of store product, each with the code it is stored and compared under.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ProductType {
    Consumable(1),
    NonConsumable(2),
    Subscription(3);

    public static final EnumEntries<ProductType> entries =
            EnumEntriesKt.enumEntries(new ProductType[]{Consumable, NonConsumable, Subscription});

    public final int code;

    ProductType(int code) {
        this.code = code;
    }
}
