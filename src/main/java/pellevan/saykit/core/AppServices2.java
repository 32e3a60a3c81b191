/*
 * Groups three services a component uses: a coroutine scope, a current-duration clock and the
 * Store.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.platform.CurrentDuration;

public interface AppServices2 {
    CoroutineScope getScope();

    CurrentDuration getCurrentDuration();

    Store getStore();
}
