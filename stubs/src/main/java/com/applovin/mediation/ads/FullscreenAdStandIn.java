/*
 * The load and show behaviour shared by the stand-ins for AppLovin MAX's interstitial and rewarded
 * ads. Loading succeeds on the main thread with an ad of network "stand-in" and revenue 0.0.
 * Showing a loaded ad calls onAdDisplayed, onAdRevenuePaid, (rewarded) onUserRewarded and
 * onAdHidden in that order on the main thread, and the ad is used up; showing with no ad loaded
 * calls onAdDisplayFailed. A test may list ad units in noFillAdUnitIds, whose loads then fail with
 * MAX's no-fill error.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class FullscreenAdStandIn {
    public static final Set<String> noFillAdUnitIds = ConcurrentHashMap.newKeySet();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private Ad loaded;

    FullscreenAdStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        Log.i("MaxAd", adUnitId + " extra " + key + "=" + value);
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void loadAd() {
        Log.i("MaxAd", "loadAd " + adUnitId);
        main.post(() -> {
            if (noFillAdUnitIds.contains(adUnitId)) {
                loaded = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, new Error(MaxErrorCode.NO_FILL, "No Fill"));
                return;
            }
            loaded = new Ad(adUnitId, format, null);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public void showAd(String placement, String customData, Activity activity) {
        Log.i("MaxAd", "showAd " + adUnitId + " placement=" + placement);
        Ad ad = loaded == null ? null : new Ad(adUnitId, format, placement);
        loaded = null;
        main.post(() -> {
            if (listener == null) return;
            if (ad == null) {
                listener.onAdDisplayFailed(new Ad(adUnitId, format, placement), new Error(-23, "No ad is loaded"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new Reward());
            }
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        loaded = null;
        listener = null;
        revenueListener = null;
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String placement;

        Ad(String adUnitId, MaxAdFormat format, String placement) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.placement = placement;
        }

        public String getAdUnitId() { return adUnitId; }
        public MaxAdFormat getFormat() { return format; }
        public String getNetworkName() { return "stand-in"; }
        public String getNetworkPlacement() { return adUnitId; }
        public String getCreativeId() { return null; }
        public String getPlacement() { return placement; }
        public double getRevenue() { return 0.0; }
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() { return code; }
        public String getMessage() { return message; }
    }

    private static final class Reward implements MaxReward {
        public String getLabel() { return ""; }
        public int getAmount() { return 0; }
    }
}
