/*
 * A task named "imp_bnr" that holds an untyped list of items and an AdType, and hands its config
 * to AbstractTask.
 */
package pellevan.saykit.core;

import java.util.List;

public final class BannerImpression extends AbstractTask {
    public final List items;
    public final AdType adUnit;

    public BannerImpression(List items, AdType adUnit, TaskConfig config) {
        super("imp_bnr", config);
        this.items = items;
        this.adUnit = adUnit;
    }
}
