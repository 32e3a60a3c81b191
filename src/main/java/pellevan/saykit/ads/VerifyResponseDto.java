/*
 * The purchase check server's answer: success 1 when the purchase is verified, and the Adjust
 * event token its revenue is tracked under.
 */
package pellevan.saykit.ads;

import pellevan.saykit.core.ResultCodes;

public final class VerifyResponseDto {
    private int success;
    private String adjustIapToken;

    public boolean isSuccess() {
        return ResultCodes.isSuccess(success);
    }

    public String getAdjustIapToken() {
        return adjustIapToken;
    }
}
