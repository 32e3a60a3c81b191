/*
 * Forwards SayPromo interstitial show events to a MAX interstitial adapter listener. Each callback
 * gets a Bundle from SayGamesMediationAdapter.a, using the adapter and the ad object id, and then
 * makes one listener call for that event.
 */
package pellevan.saykit.core;

import android.os.Bundle;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapters.SayGamesMediationAdapter;

import pellevan.saypromo.SayPromoAdShowCallback;
import pellevan.saypromo.SayPromoAdShowError;

public final class InterstitialAdCallback implements SayPromoAdShowCallback {
   public final SayGamesMediationAdapter adapter;
   public final MaxInterstitialAdapterListener listener;

   /**
    * Takes the adapter first, unlike RewardedAdLoadCallback, which takes the listener first.
    */
   public InterstitialAdCallback(SayGamesMediationAdapter adapter, MaxInterstitialAdapterListener listener) {
      this.adapter = adapter;
      this.listener = listener;
   }

   /**
    * The ad object id reaches the listener only inside the Bundle, never as a separate argument.
    */
   @Override
   public final void onDisplayed(String adObjectId) {
      Bundle bundle = SayGamesMediationAdapter.a(this.adapter, adObjectId);
      this.listener.onInterstitialAdDisplayed(bundle);
   }

   @Override
   public final void onHidden(String adObjectId) {
      Bundle bundle = SayGamesMediationAdapter.a(this.adapter, adObjectId);
      this.listener.onInterstitialAdHidden(bundle);
   }

   @Override
   public final void onError(SayPromoAdShowError error, String adObjectId) {
      Bundle bundle = SayGamesMediationAdapter.a(this.adapter, adObjectId);
      this.listener.onInterstitialAdHidden(bundle);
   }

   @Override
   public final void onClick(String adObjectId) {
      Bundle bundle = SayGamesMediationAdapter.a(this.adapter, adObjectId);
      this.listener.onInterstitialAdClicked(bundle);
   }
}
