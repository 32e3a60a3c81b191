/*
 * Stands in for the reward that AppLovin MAX grants for a watched rewarded ad.
 */
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
