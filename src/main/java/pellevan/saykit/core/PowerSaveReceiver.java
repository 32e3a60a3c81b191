/*
 * Broadcast receiver that reports the device's current power-save state to a listener whenever it
 * receives a broadcast.
 */
package pellevan.saykit.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

import pellevan.saykit.internal.PowerTrackerImpl;

public final class PowerSaveReceiver extends BroadcastReceiver {
    public final Function1 listener;
    public final PowerTrackerImpl powerTracker;

    public PowerSaveReceiver(Function1 listener, PowerTrackerImpl powerTracker) {
        this.listener = listener;
        this.powerTracker = powerTracker;
    }

    /**
     * The intent is ignored; the state is read from the power manager each time, so the listener
     * gets TRUE or FALSE as of delivery.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        this.listener.invoke(Boolean.valueOf(this.powerTracker.getPowerManager().isPowerSaveMode()));
    }
}
