/*
 * Measures the player-prefs XML file and reports its size as the "sk_player_prefs" event. The file
 * path, logger, preference names and event bus all come from the service locator. Call
 * trackPlayerPrefsSize; it resolves the file and passes it to trackPlayerPrefsFile, which logs and
 * sends the event.
 */
package pellevan.saykit.core;

import java.io.File;

import pellevan.saykit.internal.EventSenderImpl;
import pellevan.saykit.internal.RemoteConfigDirectoryImpl;
import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;

public final class PlayerPrefsTracker {
    public final ServiceLocator delegate;

    public PlayerPrefsTracker(ServiceLocator delegate) {
        this.delegate = delegate;
    }

    public final RemoteConfigDirectoryImpl getStorageLocations() {
        return this.delegate.getRemoteConfigDirectory();
    }

    public final PlayerPrefsConfig getPreferencesNames() {
        return this.delegate.getPlayerPrefsConfig();
    }

    public final SdkLoggerImpl getLogger() {
        return this.delegate.getLogger();
    }

    public final void trackPlayerPrefsFile(File file, long length) {
        this.getLogger().debug("[PlayerPrefs][track] file=" + file + ", length=" + length);
        // Integer division truncates, so 1500 bytes reports 1 and 1000 bytes reports 0.
        int sizeKb = (int) (length / 1024);
        this.getEventBus().send("sk_player_prefs", false, null, null, null, sizeKb, 0, 0, 0, null, null, null);
    }

    public final EventSenderImpl getEventBus() {
        return this.delegate.getEventSender();
    }

    public final void trackPlayerPrefsSize() {
        this.getLogger().debug("[PlayerPrefs][trackSize]");
        // The path is the shared-prefs directory plus playerPrefsFileName with ".xml" appended.
        File file = new File(this.getStorageLocations().sharedPrefsDir.getValue(),
                this.getPreferencesNames().playerPrefsFileName + ".xml");
        // A missing file is reported with length 0, so the event is still sent with size 0.
        trackPlayerPrefsFile(file, file.exists() ? file.length() : 0L);
    }
}
