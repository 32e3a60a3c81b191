/*
 * Lists the two purchase kinds, in-app and subscription, each with a label equal to its constant
 * name.
 */
package pellevan.saykit.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PurchaseKind {
    InApp("InApp"),
    Subscription("Subscription");

    public static final EnumEntries<PurchaseKind> entries;

    public final String label;

    PurchaseKind(String label) {
        this.label = label;
    }
    static {
        final PurchaseKind[] arr = new PurchaseKind[2];
        arr[0] = PurchaseKind.InApp;
        arr[1] = PurchaseKind.Subscription;
        // entries keeps declaration order: InApp, then Subscription.
        entries = EnumEntriesKt.enumEntries(arr);
    }
}
