/*
 * Stands in for AppLovin MAX's native ad loader. loadAd loads an ad of network "stand-in" with
 * revenue 0.0, renders it into the given view and calls onNativeAdLoaded on the main thread. A
 * load with a positive floor (the "jC7Fp" extra) finds no fill, as the banner view's does:
 * onNativeAdLoadFailed with NO_FILL. A loaded ad pays its revenue the first time its view is
 * attached to a window, and a tap on its call to action is a click. Extra parameters are logged.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.sdk.AppLovinSdk;

public class MaxNativeAdLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String floor;

    public MaxNativeAdLoader(String adUnitId, AppLovinSdk sdk, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        Log.i("MaxNativeAdLoader", adUnitId + " extra " + key + "=" + value);
        if (key.equals("jC7Fp")) floor = value;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.i("MaxNativeAdLoader", adUnitId + " localExtra " + key + "=" + value);
    }

    public void loadAd(MaxNativeAdView view) {
        Log.i("MaxNativeAdLoader", "loadAd " + adUnitId);
        String requestFloor = floor;
        main.post(() -> {
            if (requestFloor != null && Double.parseDouble(requestFloor) > 0) {
                Log.i("MaxNativeAdLoader", "onNativeAdLoadFailed " + adUnitId + " floor=" + requestFloor);
                listener.onNativeAdLoadFailed(adUnitId, new NoFill());
                return;
            }
            Ad ad = new Ad(adUnitId);
            view.render(ad);
            view.callToAction.setOnClickListener(v -> listener.onNativeAdClicked(ad));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
                }

                public void onViewDetachedFromWindow(View v) {
                }
            });
            Log.i("MaxNativeAdLoader", "onNativeAdLoaded " + adUnitId);
            listener.onNativeAdLoaded(view, ad);
        });
    }

    public void destroy(MaxAd ad) {
        Log.i("MaxNativeAdLoader", "destroy " + ad.getAdUnitId());
    }

    private static final class NoFill implements MaxError {
        public int getCode() { return MaxErrorCode.NO_FILL; }
        public String getMessage() { return "No fill"; }
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;

        Ad(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public String getAdUnitId() { return adUnitId; }
        public MaxAdFormat getFormat() { return MaxAdFormat.NATIVE; }
        public String getNetworkName() { return "stand-in"; }
        public String getNetworkPlacement() { return adUnitId; }
        public String getCreativeId() { return null; }
        public String getPlacement() { return null; }
        public double getRevenue() { return 0.0; }
    }
}
