/*
 * Stateless Function1 singleton that maps a Notification to its key.
 */
package pellevan.saykit.core;

import kotlin.jvm.functions.Function1;

import pellevan.saykit.feature.notification.model.Notification;

public final class NotificationKeyMapper implements Function1 {
    public static final NotificationKeyMapper INSTANCE = new NotificationKeyMapper();

    @Override
    public final Object invoke(Object obj) {
        // Any argument that is not a Notification throws ClassCastException.
        return ((Notification) obj).getKey();
    }
}
