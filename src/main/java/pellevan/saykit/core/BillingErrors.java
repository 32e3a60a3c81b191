/*
 * Builds billing errors whose text carries the BillingResult details.
 */
package pellevan.saykit.core;

import com.android.billingclient.api.BillingResult;

public abstract class BillingErrors {
    public static final BillingMessageError billingError(BillingResult billingResult, String message) {
        // e.g. message "Purchase failed", code 7 and debug "x" give "Purchase failed [code:7,
        // msg:x]".
        return new BillingMessageError(message + " [code:" + billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage() + "]");
    }
}
