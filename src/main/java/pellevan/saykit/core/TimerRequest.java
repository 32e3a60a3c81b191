/*
 * A task named timer that carries an AdType alongside its TaskConfig.
 */
package pellevan.saykit.core;

public final class TimerRequest extends AbstractTask {
    public final AdType adType;

    public TimerRequest(final AdType adType, final TaskConfig config) {
        super("timer", config);
        this.adType = adType;
    }
}
