/*
 * Kotlin predicate shared through one static instance that is true for a Notification whose
 * isInactive is false.
 */
package pellevan.saykit.core;

import kotlin.jvm.functions.Function1;

import pellevan.saykit.feature.notification.model.Notification;

public final class ActiveNotificationFilter implements Function1 {
   public static final ActiveNotificationFilter instance = new ActiveNotificationFilter();

   @Override
   public final Object invoke(Object notification) {
      // Any argument that is not a Notification fails with ClassCastException.
      return !((Notification) notification).isInactive();
   }
}
