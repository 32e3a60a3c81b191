/*
 * Interface supplying state store, session limits, timer and session.
 */
package pellevan.saykit.core;

public interface AppStateProvider {
    StateStore getStateStore();

    SessionLimits getSessionLimits();

    Timer getTimer();

    Session getSession();
}
