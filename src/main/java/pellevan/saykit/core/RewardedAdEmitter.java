/*
 * Turns AppLovin MAX rewarded-ad callbacks into events offered to a coroutine producer channel.
 * Each callback wraps the MaxAd or MaxError, builds an event and offers it with trySend, so
 * callbacks never suspend. The emitter shares state with its RewardedController: a load sets
 * loadedAt and currentRecord, reward events reuse that record, and hiding the ad clears it. A
 * display failure resets the controller. A load failure either goes to failPending for a held
 * record or is reported to the controller and sent as a LoadFailedEvent.
 */
package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ProducerScope;

public final class RewardedAdEmitter implements MaxRewardedAdListener {
    public final RewardedController owner;
    public final ProducerScope scope;

    public RewardedAdEmitter(RewardedController rewardedController, ProducerScope producerScope) {
        this.owner = rewardedController;
        this.scope = producerScope;
    }

    @Override
    public final void onAdClicked(MaxAd maxAd) {
        AdInfo adInfo = new AdInfo(maxAd);
        ClickedEvent clickEvent = new ClickedEvent(adInfo);
        // trySend does not suspend, and its result is ignored here, so an event the channel cannot
        // take at that moment is dropped.
        this.scope.trySend_JP2dKIU(clickEvent);
    }

    @Override
    public final void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        ErrorInfo errorInfo = new ErrorInfo(maxError);
        AdInfo adInfo = new AdInfo(maxAd);
        AdRecord createRecord = this.owner.createRecord(adInfo, "onAdDisplayFailed");
        DisplayFailedEvent displayFailedEvent = new DisplayFailedEvent(errorInfo, createRecord);
        this.owner.reset();
        this.scope.trySend_JP2dKIU(displayFailedEvent);
    }

    @Override
    public final void onAdDisplayed(MaxAd maxAd) {
        AdRecord createRecord = this.owner.createRecord(new AdInfo(maxAd), "onAdDisplayed");
        // Besides the record, the displayed event carries the controller's current reward.
        DisplayedEvent displayedEvent = new DisplayedEvent(createRecord, this.owner.reward);
        this.scope.trySend_JP2dKIU(displayedEvent);
    }

    @Override
    public final void onAdHidden(MaxAd maxAd) {
        AdRecord createRecord = this.owner.createRecord(new AdInfo(maxAd), "onAdHidden");
        HideEvent hideEvent = new HideEvent(createRecord);
        this.scope.trySend_JP2dKIU(hideEvent);
        // Cleared only after the hide event is built and sent. A reward callback that arrives
        // after this builds a fresh record from its MaxAd.
        this.owner.currentRecord = null;
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError maxError) {
        ErrorInfo errorInfo = new ErrorInfo(maxError);
        RewardedController rewardedController = this.owner;
        AdRecord adRecord = rewardedController.currentRecord;
        // When a record is held, failPending handles the failure and no LoadFailedEvent is sent
        // from this method.
        if (adRecord != null) {
            rewardedController.failPending(this.scope, errorInfo, adRecord);
            return;
        }
        rewardedController.notifyLoadFailed(errorInfo);
        ChannelResult.box_impl(this.scope.trySend_JP2dKIU(new LoadFailedEvent(errorInfo)));
    }

    @Override
    public final void onAdLoaded(MaxAd maxAd) {
        AdInfo adInfo = new AdInfo(maxAd);
        RewardedControllerBase rewardedControllerBase = this.owner;
        // The load time is read from the current-duration clock before the new record is built and
        // stored.
        rewardedControllerBase.loadedAt = rewardedControllerBase.services.getCurrentDuration().getValue_UwyO8pc();
        rewardedControllerBase.currentRecord = rewardedControllerBase.createRecord(adInfo);
        RewardedControllerBase rewardedController = this.owner;
        AdRecord adRecord = rewardedController.currentRecord;
        // Reads back the record just stored; if it is null, the same createRecord call is
        // repeated.
        if (adRecord == null) {
            adRecord = rewardedController.createRecord(adInfo);
        }
        LoadedEvent loadedEvent = new LoadedEvent(adRecord);
        this.scope.trySend_JP2dKIU(loadedEvent);
    }

    @Override
    public final void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        AdInfo adInfo = new AdInfo(maxAd);
        RewardedControllerBase rewardedControllerBase = this.owner;
        AdRecord adRecord = rewardedControllerBase.currentRecord;
        // Rewards normally reuse the record kept from the load; when none is held, one is built
        // from this MaxAd.
        if (adRecord == null) {
            adRecord = rewardedControllerBase.createRecord(adInfo);
        }
        RewardedEvent rewardedEvent = new RewardedEvent(adRecord);
        this.scope.trySend_JP2dKIU(rewardedEvent);
    }
}
