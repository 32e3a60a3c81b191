/*
 * Room insert adapter for purchase analytics rows in table t4. INSERT OR REPLACE overwrites any
 * row that conflicts with the new one.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics;

public final class PurchaseAnalyticsInsertAdapter extends EntityInsertAdapter<DbPurchaseAnalytics> {
    @Override
    public final String createQuery() {
        return "INSERT OR REPLACE INTO `t4` (`c1`,`c2`,`c3`) VALUES (?,?,?)";
    }

    @Override
    public final void bind(final SQLiteStatement statement, final DbPurchaseAnalytics entity) {
        statement.bindText(1, entity.getPurchaseToken());
        // The booleans are stored as 1 or 0, because SQLite has no boolean column type.
        statement.bindLong(2, (long)(entity.isEventSent() ? 1 : 0));
        statement.bindLong(3, (long)(entity.isRevenueSent() ? 1 : 0));
    }
}
