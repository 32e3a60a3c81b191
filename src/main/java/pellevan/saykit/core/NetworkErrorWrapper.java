/*
 * NetworkResponse variant that carries a NetworkError.
 */
package pellevan.saykit.core;

import pellevan.saykit.util.NetworkError;

public final class NetworkErrorWrapper implements NetworkResponse {
    public final NetworkError error;

    public NetworkErrorWrapper(NetworkError error) {
        this.error = error;
    }
}
