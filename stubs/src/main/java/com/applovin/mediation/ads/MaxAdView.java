/*
 * Stands in for AppLovin MAX's banner view. loadAd loads an ad of network "stand-in" with revenue
 * 0.0 and calls onAdLoaded on the main thread (a listener set after the load hears of it when it
 * is set). A load with a positive floor (the "jC7Fp" extra) finds no fill, since that network bids
 * nothing: onAdLoadFailed with NO_FILL. A loaded ad makes its impression the first time the
 * view is attached to a window: onAdDisplayed, then onAdRevenuePaid, on the main thread. A loaded
 * ad shows as one pale blue placeholder that names its network and ad unit. Calls may come from
 * any thread (BannerWebLoader makes them on its logic thread); the view work is done on the main
 * thread. Extra and local extra parameters and refresh calls are logged.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private final TextView placeholder;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;
    private String floor;
    private boolean noFill;
    private boolean loadDelivered;
    private boolean impressed;

    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
        placeholder = new TextView(context);
        placeholder.setBackgroundColor(Color.rgb(0xBB, 0xDE, 0xFB));
        placeholder.setTextColor(Color.BLACK);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setVisibility(GONE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
        main.post(this::deliverLoaded);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        Log.i("MaxAdView", adUnitId + " extra " + key + "=" + value);
        if (key.equals("jC7Fp")) floor = value;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.i("MaxAdView", adUnitId + " localExtra " + key + "=" + value);
    }

    public void stopAutoRefresh() {
        Log.i("MaxAdView", adUnitId + " stopAutoRefresh");
    }

    public void loadAd() {
        Log.i("MaxAdView", "loadAd " + adUnitId + " " + format.getLabel());
        main.post(() -> {
            noFill = floor != null && Double.parseDouble(floor) > 0;
            loaded = noFill ? null : new Ad(adUnitId, format);
            placeholder.setVisibility(GONE);
            loadDelivered = false;
            impressed = false;
            deliverLoaded();
        });
    }

    private void deliverLoaded() {
        if (listener == null || loadDelivered) return;
        if (noFill) {
            loadDelivered = true;
            Log.i("MaxAdView", "onAdLoadFailed " + adUnitId + " floor=" + floor);
            listener.onAdLoadFailed(adUnitId, new NoFill());
            return;
        }
        if (loaded == null) return;
        loadDelivered = true;
        Log.i("MaxAdView", "onAdLoaded " + adUnitId);
        placeholder.setText(loaded.getNetworkName() + "\n" + adUnitId);
        placeholder.setVisibility(VISIBLE);
        listener.onAdLoaded(loaded);
        if (isAttachedToWindow()) impress();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        impress();
    }

    private void impress() {
        if (loaded == null || !loadDelivered || impressed) return;
        impressed = true;
        if (listener != null) listener.onAdDisplayed(loaded);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(loaded);
    }

    public void destroy() {
        Log.i("MaxAdView", "destroy " + adUnitId);
        loaded = null;
        main.post(() -> placeholder.setVisibility(GONE));
        listener = null;
        revenueListener = null;
    }

    private static final class NoFill implements MaxError {
        public int getCode() { return MaxErrorCode.NO_FILL; }
        public String getMessage() { return "No fill"; }
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;

        Ad(String adUnitId, MaxAdFormat format) {
            this.adUnitId = adUnitId;
            this.format = format;
        }

        public String getAdUnitId() { return adUnitId; }
        public MaxAdFormat getFormat() { return format; }
        public String getNetworkName() { return "stand-in"; }
        public String getNetworkPlacement() { return adUnitId; }
        public String getCreativeId() { return null; }
        public String getPlacement() { return null; }
        public double getRevenue() { return 0.0; }
    }
}
