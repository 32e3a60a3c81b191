package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo;

public final class ProductInfoInsertAdapter extends EntityInsertAdapter<DbProductInfo> {
    public ProductInfoInsertAdapter(ProductInfoDaoImpl dao) {
    }

    @Override
    public String createQuery() {
        // REPLACE on conflict, so inserting an existing key overwrites that row instead of
        // failing.
        return "INSERT OR REPLACE INTO `t3` (`c1`,`c2`) VALUES (?,?)";
    }

    @Override
    public void bind(SQLiteStatement statement, DbProductInfo entity) {
        statement.bindText(1, entity.getProductId());
        ProductType type = entity.getProductType();
        // A null product type binds SQL NULL to c2 instead of a numeric code.
        Integer value = type != null ? type.code : null;
        if (value == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, value.intValue());
        }
    }
}
