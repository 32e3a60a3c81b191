/*
 * Room adapter that deletes one row from EVENTS per EventEntity, matching on its id.
 */
package pellevan.saykit.core;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.analytics.database.EventEntity;

public final class EventDeleteAdapter extends EntityDeleteOrUpdateAdapter {
   @Override
   public final String createQuery() {
      return "DELETE FROM `EVENTS` WHERE `id` = ?";
   }

   @Override
   public final void bind(SQLiteStatement statement, Object entity) {
      // Index 1 is the query's only placeholder, and it is filled with the entity id.
      statement.bindLong(1, ((EventEntity) entity).getId());
   }
}
