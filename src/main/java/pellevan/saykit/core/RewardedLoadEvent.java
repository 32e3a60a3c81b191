/*
 * Ad event named rew_load carrying a placement and a separate hasPlacement flag. Nothing here ties
 * the flag to whether placement is null.
 */
package pellevan.saykit.core;

public final class RewardedLoadEvent extends AdEvent {
    public final boolean hasPlacement;
    public final String placement;

    public RewardedLoadEvent(boolean hasPlacement, String placement, AdInfo adInfo) {
        super("rew_load", adInfo);
        this.hasPlacement = hasPlacement;
        this.placement = placement;
    }
}
