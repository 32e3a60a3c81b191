/*
 * Holds the preference key for the Facebook purchase CPM sum, plus a mutable static cpmScale.
 */
package pellevan.saykit.core;

public abstract class FacebookConstants {
    public static float cpmScale;
    public static final String purchaseCpmSumKey;

    static {
        purchaseCpmSumKey = "SAYKIT_FB_PURCHASE_CPM_SUM";
    }
}
