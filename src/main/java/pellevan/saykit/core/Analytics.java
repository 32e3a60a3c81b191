package pellevan.saykit.core;

import pellevan.shared.util.StringKt;

public abstract class Analytics {
    public static final int DEFAULT;

    static {
        DEFAULT = 0;
        // Reading the instance makes sure the service container is initialized.
        SayKitServices services = SayKitServices.INSTANCE;
    }

    public static Settings getSettings() {
        SettingsProviderImpl provider = (SettingsProviderImpl) SayKitServices.settingsProvider.getValue();
        return SettingsState.current;
    }

    public static void trackClick(String slotId, String metadata) {
        String label = StringKt.getOrEmpty(metadata);
        String sliceId = StringKt.getOrEmpty(slotId);
        // With a non-empty slotId the name is slotId, a colon and metadata, e.g. "shop" and "buy"
        // give "shop:buy"; otherwise only metadata is used.
        String name = sliceId.length() > 0 ? sliceId + ":" + metadata : label;
        EventLogger.track(EventLogger.INSTANCE, "click", 0, 0, 0, name, null, 222);
    }
}
