/*
 * Merges two billing responses into one. The in-app product ids and subscriptions of both are
 * concatenated, with the first response's items before the second's, and a single error is kept. A
 * missing value or a null list counts as empty, so the merged lists are never null.
 */
package pellevan.saykit.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ProductInfoMerger {
    public static final MergedBillingResponse mergeProductInfo(BillingResponse first,
                                                               BillingResponse second) {
        BillingPurchasedProducts firstProducts = (BillingPurchasedProducts) first.getValue();
        List firstInApps;
        if (firstProducts == null || (firstInApps = firstProducts.inAppProductIds) == null) {
            firstInApps = CollectionsKt.emptyList();
        }
        BillingPurchasedProducts secondProducts = (BillingPurchasedProducts) second.getValue();
        List secondInApps;
        if (secondProducts == null
                || (secondInApps = secondProducts.inAppProductIds) == null) {
            secondInApps = CollectionsKt.emptyList();
        }
        // Duplicates are kept; e.g. [a] and [a, b] give [a, a, b].
        List inapps = CollectionsKt.plus(firstInApps, secondInApps);

        BillingPurchasedProducts firstPurchases = (BillingPurchasedProducts) first.getValue();
        List firstSubscriptions;
        if (firstPurchases == null
                || (firstSubscriptions = firstPurchases.subscriptions) == null) {
            firstSubscriptions = CollectionsKt.emptyList();
        }
        BillingPurchasedProducts secondPurchases = (BillingPurchasedProducts) second.getValue();
        List secondSubscriptions;
        if (secondPurchases == null
                || (secondSubscriptions = secondPurchases.subscriptions) == null) {
            secondSubscriptions = CollectionsKt.emptyList();
        }
        List subscriptions = CollectionsKt.plus(firstSubscriptions, secondSubscriptions);

        NamedState error;
        // The second response's error wins when it is non-null, otherwise the first's is used;
        // e.g. first error E with second none gives E, and if both are null the result is null.
        return new MergedBillingResponse(
                new BillingPurchasedProducts(
                        inapps,
                        subscriptions),
                (error = second.getBillingError()) == null ? first.getBillingError() : error
        );
    }
}
