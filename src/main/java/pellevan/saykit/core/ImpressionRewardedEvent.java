/*
 * Ad event named imp_rew that adds a placement string to the ad info.
 */
package pellevan.saykit.core;

public final class ImpressionRewardedEvent extends AdEvent {
    public final String placement;

    public ImpressionRewardedEvent(String placement, AdInfo adInfo) {
        super("imp_rew", adInfo);
        this.placement = placement;
    }
}
