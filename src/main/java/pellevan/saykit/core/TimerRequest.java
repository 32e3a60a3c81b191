/*
 * A task named timer that carries an AdType alongside its TaskConfig.
 */
package pellevan.saykit.core;

public final class TimerRequest extends AbstractTask {
    public final AdType scheduler;

    public TimerRequest(final AdType scheduler, final TaskConfig config) {
        super("timer", config);
        this.scheduler = scheduler;
    }
}
