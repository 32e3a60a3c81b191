/*
 * An analytics event named "int_load" that carries whether the load is persistent, the placement
 * id and an optional boxed timeout in seconds, plus shared parameters.
 */
package pellevan.saykit.core;

public final class IntLoadRequest extends AnalyticsEvent {
    public final boolean isPersistent;
    public final String placementId;
    public final Double timeoutSeconds;

    public IntLoadRequest(boolean isPersistent, String placementId, Double timeoutSeconds, EventParameters parameters) {
        super("int_load", parameters);
        this.isPersistent = isPersistent;
        this.placementId = placementId;
        this.timeoutSeconds = timeoutSeconds;
    }
}
