/*
 * Kotlin function shared through one static instance that maps a Notification to its id; any other
 * argument type fails the cast.
 */
package pellevan.saykit.core;

import kotlin.jvm.functions.Function1;

import pellevan.saykit.feature.notification.model.Notification;

public final class NotificationSelector implements Function1 {
   public static final NotificationSelector instance = new NotificationSelector();

   @Override
   public final Object invoke(Object notification) {
      return ((Notification) notification).getId();
   }
}
