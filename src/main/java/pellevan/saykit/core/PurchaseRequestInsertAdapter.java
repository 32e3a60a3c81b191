/*
 * Binds a DbPurchaseRequest to Room's EntityInsertAdapter for an INSERT OR REPLACE into t5. The
 * adapter prepares createQuery's SQL and calls bind once per entity. Parameter positions must
 * follow that column list: c1 id, c6 timestamp, c7 state, c2 product type, c3 product id, c4 order
 * id, c5 purchase token. Any null value is bound as SQL NULL instead.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import kotlin.time.Duration;

import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest;

public final class PurchaseRequestInsertAdapter extends EntityInsertAdapter {
    public PurchaseRequestInsertAdapter(PurchaseRequestDaoImpl dao) {}

    @Override
    public final void bind(SQLiteStatement statement, Object obj) {
        DbPurchaseRequest dbPurchaseRequest = (DbPurchaseRequest) obj;
        statement.bindText(1, dbPurchaseRequest.getId());
        // The Kotlin Duration timestamp is stored as whole milliseconds with the fraction
        // truncated, so 1.5 s becomes 1500.
        Duration duration = Duration.box_impl(dbPurchaseRequest.getTimestamp());
        Long millis = duration != null ? Long.valueOf(Duration.getInWholeMilliseconds_impl(duration.unbox_impl())) : null;
        if (millis == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, millis.longValue());
        }
        // The state is stored as the integer code from PurchaseStateConverter; a null code is
        // bound as NULL.
        Integer stateCode = PurchaseStateConverter.toCode(dbPurchaseRequest.getState());
        if (stateCode == null) {
            statement.bindNull(3);
        } else {
            statement.bindLong(3, stateCode.intValue());
        }
        ProductType productType = dbPurchaseRequest.getProductType();
        // The product type is stored as its numeric code field, not its name.
        Integer productTypeCode = productType != null ? Integer.valueOf(productType.code) : null;
        if (productTypeCode == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, productTypeCode.intValue());
        }
        String productId = dbPurchaseRequest.getProductId();
        if (productId == null) {
            statement.bindNull(5);
        } else {
            statement.bindText(5, productId);
        }
        String orderId = dbPurchaseRequest.getOrderId();
        if (orderId == null) {
            statement.bindNull(6);
        } else {
            statement.bindText(6, orderId);
        }
        String purchaseToken = dbPurchaseRequest.getPurchaseToken();
        if (purchaseToken == null) {
            statement.bindNull(7);
        } else {
            statement.bindText(7, purchaseToken);
        }
    }

    @Override
    public final String createQuery() {
        // On a conflict with an existing unique key, the old row is replaced instead of the insert
        // failing.
        return "INSERT OR REPLACE INTO `t5` (`c1`,`c6`,`c7`,`c2`,`c3`,`c4`,`c5`) VALUES (?,?,?,?,?,?,?)";
    }
}
