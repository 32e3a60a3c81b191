/*
 * Mutable holder for the strings of sent events. The getter returns the same list object, so
 * callers' edits change it, and the setter swaps the reference without copying.
 */
package pellevan.saykit.core;

import java.util.ArrayList;
import java.util.List;

public final class SentEventsHolder {
    private List<String> SentEvents = new ArrayList<>();

    public final List<String> getSentEvents() {
        return this.SentEvents;
    }

    public final void setSentEvents(final List<String> sentEvents) {
        this.SentEvents = sentEvents;
    }
}
