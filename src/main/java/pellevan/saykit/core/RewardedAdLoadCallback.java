/*
 * Forwards SayPromo rewarded-ad load results to a MAX rewarded adapter listener. Success becomes
 * onRewardedAdLoaded and failure becomes onRewardedAdLoadFailed, each passing the result of
 * SayGamesMediationAdapter.a called with the adapter and the callback argument.
 */
package pellevan.saykit.core;

import android.os.Bundle;

import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapters.SayGamesMediationAdapter;

import pellevan.saypromo.SayPromoAdLoadCallback;
import pellevan.saypromo.SayPromoAdLoadError;

public final class RewardedAdLoadCallback implements SayPromoAdLoadCallback {
   public final MaxRewardedAdapterListener listener;
   public final SayGamesMediationAdapter adapter;

   /**
    * Both references are kept for the callback's lifetime, and each load outcome triggers exactly
    * one listener call.
    */
   public RewardedAdLoadCallback(MaxRewardedAdapterListener listener, SayGamesMediationAdapter adapter) {
      this.listener = listener;
      this.adapter = adapter;
   }

   @Override
   public final void onSuccess(String adObjectId) {
      Bundle bundle = SayGamesMediationAdapter.a(this.adapter, adObjectId);
      this.listener.onRewardedAdLoaded(bundle);
   }

   @Override
   public final void onError(SayPromoAdLoadError error) {
      this.listener.onRewardedAdLoadFailed(SayGamesMediationAdapter.a(this.adapter, error));
   }
}
