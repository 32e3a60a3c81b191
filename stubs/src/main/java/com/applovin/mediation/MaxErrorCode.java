/*
 * Stands in for AppLovin MAX's error codes.
 */
package com.applovin.mediation;

public final class MaxErrorCode {
    public static final int NO_FILL = 204;

    private MaxErrorCode() {
    }
}
