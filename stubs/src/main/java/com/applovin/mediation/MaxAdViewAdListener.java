/*
 * Stands in for the AppLovin MAX listener of a banner view: the ad events plus expand and
 * collapse.
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
