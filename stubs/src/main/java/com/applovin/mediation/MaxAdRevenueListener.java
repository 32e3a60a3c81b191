/*
 * Stands in for the AppLovin MAX listener of an ad's paid revenue.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
