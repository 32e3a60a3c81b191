/*
 * Adapts a SayPromo token callback to an AppLovin MAX signal-collection listener. A token received
 * on success is passed on as the collected signal, and an error message is passed on as the
 * collection failure.
 */
package pellevan.saykit.core;

import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;

import pellevan.saypromo.SayPromoTokenCallback;

public final class SignalCollectionCallback implements SayPromoTokenCallback {
    public final MaxSignalCollectionListener listener;

    public SignalCollectionCallback(MaxSignalCollectionListener maxSignalCollectionListener) {
        this.listener = maxSignalCollectionListener;
    }

    @Override
    public final void onError(String errorMessage) {
        this.listener.onSignalCollectionFailed(errorMessage);
    }

    @Override
    public final void onSuccess(String token) {
        this.listener.onSignalCollected(token);
    }
}
