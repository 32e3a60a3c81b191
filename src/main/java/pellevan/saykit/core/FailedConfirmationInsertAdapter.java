/*
 * Room insert adapter that stores a DbFailedConfirmation in table t1 as its purchase id plus the
 * integer value of its product type.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation;

public final class FailedConfirmationInsertAdapter extends EntityInsertAdapter {
    public FailedConfirmationInsertAdapter(FailedConfirmationDao dao) {}

    @Override
    public final void bind(SQLiteStatement statement, Object entity) {
        DbFailedConfirmation dbFailedConfirmation = (DbFailedConfirmation) entity;
        statement.bindText(1, dbFailedConfirmation.getPurchaseId());
        ProductType productType = dbFailedConfirmation.getProductType();
        // Both a missing product type and one whose value is null produce null here, which is
        // written as SQL NULL in column 2.
        Integer typeValue = productType != null ? productType.value : null;
        if (typeValue == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, typeValue.intValue());
        }
    }

    @Override
    public final String createQuery() {
        // OR REPLACE means a row that conflicts on a unique key is overwritten instead of making
        // the insert fail.
        return "INSERT OR REPLACE INTO `t1` (`c1`,`c2`) VALUES (?,?)";
    }
}
