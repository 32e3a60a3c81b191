/*
 * Orders EventEntity objects by ascending id using Kotlin's compareValues, so a list sorted with
 * it follows id order.
 */
package pellevan.saykit.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pellevan.saykit.feature.analytics.database.EventEntity;

public final class EventEntityComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((EventEntity) first).getId(), ((EventEntity) second).getId());
   }
}
