/*
 * Measures the player-prefs XML file and reports its size as the "sk_player_prefs" event. The file
 * path, logger, preference names and event bus all come from the SayKitComponent delegate. Call
 * trackPlayerPrefsSize; it resolves the file and passes it to trackPlayerPrefsFile, which logs and
 * sends the event.
 */
package pellevan.saykit.core;

import java.io.File;

public final class PlayerPrefsTracker implements PlayerPrefsTracking, MessagingComponent {
    public final MessagingComponent delegate;

    public PlayerPrefsTracker(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final FileLocations getStorageLocations() {
        return this.delegate.getStorageLocations();
    }

    @Override
    public final PreferencesNames getPreferencesNames() {
        return this.delegate.getPreferencesNames();
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    public final void trackPlayerPrefsFile(File file, long length) {
        ((DefaultLogger) this.delegate.getLogger()).debug("[PlayerPrefs][track] file=" + file + ", length=" + length);
        // Integer division truncates, so 1500 bytes reports 1 and 1000 bytes reports 0.
        int sizeKb = (int) (length / 1024);
        EventSender.logEvent$default(this.delegate.getEventBus(), "sk_player_prefs", null, null, null, sizeKb, 0, 0, null, null, 4062);
    }

    @Override
    public final EventSender getEventBus() {
        return this.delegate.getEventBus();
    }

    public final void trackPlayerPrefsSize() {
        ((DefaultLogger) this.delegate.getLogger()).debug("[PlayerPrefs][trackSize]");
        // The path is the shared-prefs directory plus playerPrefsFileName with ".xml" appended.
        // The casts to StorageLocations and PlayerPrefsConfig throw if the delegate supplies other
        // implementations.
        File file = new File((File) ((StorageLocations) this.delegate.getStorageLocations()).sharedPrefsDir.getValue(),
                ((PlayerPrefsConfig) this.delegate.getPreferencesNames()).playerPrefsFileName + ".xml");
        // A missing file is reported with length 0, so the event is still sent with size 0.
        trackPlayerPrefsFile(file, file.exists() ? file.length() : 0L);
    }
}
