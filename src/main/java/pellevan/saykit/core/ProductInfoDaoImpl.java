/*
 * Stores and reads product records, each an id and a product type, in table t3 through Room. Both
 * insert overloads hand the shared insert adapter to DBUtil.performSuspending, so each call writes
 * inside one transaction. query builds an IN clause sized to the id list and maps each row back to
 * a DbProductInfo, turning the stored integer type into a ProductType through
 * ProductTypeConverter. All three methods follow the Kotlin suspend convention: the Continuation
 * is passed through, and the coroutine-suspended marker is returned while the work is still
 * pending.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao;
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo;

public final class ProductInfoDaoImpl implements ProductInfoDao {
    public final ProductTypeConverter converter = new ProductTypeConverter();
    public final RoomDatabase __db;
    /**
     * Built with this DAO as its argument and shared by both insert overloads, so single and list
     * inserts use the same statement.
     */
    public final ProductInfoInsertAdapter __insertAdapterOfDbProductInfo;

    public ProductInfoDaoImpl(final BillingDatabase_Impl database) {
        this.__db = database;
        this.__insertAdapterOfDbProductInfo = new ProductInfoInsertAdapter(this);
    }

    @Override
    public final Object insert(final List<DbProductInfo> productInfoList,
            final Continuation<? super Unit> continuation) {
        // Not read-only and in a transaction, so every record in the list is written within one
        // transaction.
        final Object result = DBUtil.performSuspending(__db, false, true, (_connection) -> {
            __insertAdapterOfDbProductInfo.insert(_connection, productInfoList);
            return Unit.INSTANCE;
        }, continuation);
        // If the database work suspends, the marker goes back to the caller so its coroutine
        // resumes later; otherwise the work is done and Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object insert(final DbProductInfo productInfo, final Continuation<? super Unit> continuation) {
        // Same flags as the list overload, applied to one record.
        final Object result = DBUtil.performSuspending(__db, false, true, (_connection) -> {
            __insertAdapterOfDbProductInfo.insert(_connection, productInfo);
            return Unit.INSTANCE;
        }, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object query(final List<String> productIdList,
            final Continuation<? super List<DbProductInfo>> continuation) {
        // The SQL is built on every call because the number of placeholders must match the id
        // count; for three ids it becomes SELECT * FROM t3 WHERE c1 IN (?,?,?).
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT * FROM t3 WHERE c1 IN (");
        // An empty list gives IN () with nothing bound.
        final int _inputSize = productIdList.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Read-only and without a transaction, since this only selects.
        return DBUtil.performSuspending(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                // SQLite parameters start at 1, so the first id binds to index 1.
                int _argIndex = 1;
                for (String _item : productIdList) {
                    _stmt.bindText(_argIndex, _item);
                    _argIndex++;
                }
                // Throws if the result has no such column, so a schema mismatch fails here rather
                // than reading a wrong column.
                final int _columnIndexOfProductId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c1");
                final int _columnIndexOfProductType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c2");
                final List<DbProductInfo> _result = new ArrayList<DbProductInfo>();
                while (_stmt.step()) {
                    final DbProductInfo _item_1;
                    final String _tmpProductId;
                    _tmpProductId = _stmt.getText(_columnIndexOfProductId);
                    final Integer _tmp;
                    // A NULL type column becomes a null Integer passed to the converter, instead
                    // of being read as 0.
                    if (_stmt.isNull(_columnIndexOfProductType)) {
                        _tmp = null;
                    } else {
                        _tmp = (int) (_stmt.getLong(_columnIndexOfProductType));
                    }
                    final ProductType _tmpProductType;
                    final ProductType _tmp_1 = ProductTypeConverter.toProductType(_tmp);
                    // When the converter gives null, the whole query throws and no partial list is
                    // returned.
                    if (_tmp_1 == null) {
                        throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
                    } else {
                        _tmpProductType = _tmp_1;
                    }
                    _item_1 = new DbProductInfo(_tmpProductId, _tmpProductType);
                    _result.add(_item_1);
                }
                return _result;
            } finally {
                // Closes the statement even when binding, column lookup or conversion throws.
                _stmt.close();
            }
        }, continuation);
    }
}
