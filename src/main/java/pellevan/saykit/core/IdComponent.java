/*
 * Interface that supplies a session tracker, remote config, an id generator and a duration clock.
 */
package pellevan.saykit.core;

import pellevan.shared.common.IdGenerator;
import pellevan.shared.platform.CurrentDuration;

public interface IdComponent {
    SessionTracker getSessionTracker();

    RemoteConfig getRemoteConfig();

    IdGenerator getIdGenerator();

    CurrentDuration getCurrentDuration();
}
