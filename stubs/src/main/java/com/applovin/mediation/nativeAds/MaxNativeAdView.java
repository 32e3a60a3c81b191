/*
 * Stands in for AppLovin MAX's native ad view. It holds the binder's views as one placeholder row
 * (for the banner and the leader layout alike): a grey icon, the title, advertiser and body texts,
 * the media, star rating and options slots, and the call-to-action button. The loader renders an
 * ad into it: the title shows the network, the body the ad unit.
 */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdView extends FrameLayout {
    private final TextView title;
    private final TextView body;
    final Button callToAction;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        ImageView icon = new ImageView(context);
        icon.setBackgroundColor(Color.GRAY);
        row.addView(withId(icon, binder.iconImageViewId), new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        texts.addView(withId(title, binder.titleTextViewId));
        texts.addView(withId(new TextView(context), binder.advertiserTextViewId));
        body = new TextView(context);
        texts.addView(withId(body, binder.bodyTextViewId));
        row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        row.addView(withId(new FrameLayout(context), binder.mediaContentViewGroupId));
        row.addView(withId(new FrameLayout(context), binder.starRatingContentViewGroupId));
        row.addView(withId(new FrameLayout(context), binder.optionsContentViewGroupId));
        callToAction = new Button(context);
        callToAction.setText("Open");
        row.addView(withId(callToAction, binder.callToActionButtonId));
        addView(row);
    }

    void render(MaxAd ad) {
        title.setText(ad.getNetworkName());
        body.setText(ad.getAdUnitId());
    }

    private View withId(View view, int id) {
        view.setId(id);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
