package pellevan.saykit.internal;

import pellevan.shared.util.StringKt;

public abstract class InteractionTracker {
    public static void trackClick(String slotId, String metadata) {
        String label = StringKt.getOrEmpty(metadata);
        String sliceId = StringKt.getOrEmpty(slotId);
        // With a non-empty slotId the name is slotId, a colon and metadata, e.g. "shop" and "buy"
        // give "shop:buy"; otherwise only metadata is used.
        String name = sliceId.length() > 0 ? sliceId + ":" + label : label;
        SayTracker.track("click", 0, 0, name, null);
    }
}
