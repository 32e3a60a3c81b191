/*
 * Mutable holder for four settings: three ints that default to 0 and a ping_events string that
 * defaults to empty. It has getters, setters and a copying method.
 */
package pellevan.saykit.core;

public final class AnrConfig {
    private int anr_service_enabled;
    private int anr_service_timeout;
    private int anr_service_type;
    private String ping_events = "";

    /**
     * Copies every field into a new instance. The string reference is shared, but String is
     * immutable, so later setter calls on either object do not affect the other.
     */
    public final AnrConfig Clone() {
        AnrConfig copy = new AnrConfig();
        copy.ping_events = this.ping_events;
        copy.anr_service_enabled = this.anr_service_enabled;
        copy.anr_service_timeout = this.anr_service_timeout;
        copy.anr_service_type = this.anr_service_type;
        return copy;
    }

    public final int getAnr_service_enabled() {
        return anr_service_enabled;
    }

    public final int getAnr_service_timeout() {
        return anr_service_timeout;
    }

    public final int getAnr_service_type() {
        return anr_service_type;
    }

    public final String getPing_events() {
        return ping_events;
    }

    public final void setAnr_service_enabled(int anr_service_enabled) {
        this.anr_service_enabled = anr_service_enabled;
    }

    public final void setAnr_service_timeout(int anr_service_timeout) {
        this.anr_service_timeout = anr_service_timeout;
    }

    public final void setAnr_service_type(int anr_service_type) {
        this.anr_service_type = anr_service_type;
    }

    /**
     * Accepts null, so the empty default no longer holds after this call.
     */
    public final void setPing_events(String ping_events) {
        this.ping_events = ping_events;
    }
}
