/*
 * Room DAO for failed purchase confirmations, stored in table t1 with a text id column c1 and an
 * integer type code column c2. Every public method runs a static helper on a database connection
 * through DBUtil.performSuspending, passing read-only true for queries and in-transaction true for
 * writes. Rows become DbFailedConfirmation objects through ResultCodeMapper.fromCode. Inserts go
 * through FailedConfirmationInsertAdapter and entity deletes through
 * FailedConfirmationDeleteAdapter, while id and bulk deletes run raw SQL.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao;
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation;

public final class FailedConfirmationDaoImpl implements FailedConfirmationDao {
   public final RoomDatabase database;
   public final FailedConfirmationInsertAdapter insertAdapter;
   public final FailedConfirmationDeleteAdapter deleteAdapter;
   /**
    * Maps stored type codes to ProductType; the readers call its static fromCode.
    */
   public final ResultCodeMapper converter = new ResultCodeMapper();

   public FailedConfirmationDaoImpl(BillingDatabase_Impl database) {
      this.database = database;
      // Receives this DAO, whose converter field is already set because field initializers run
      // before the constructor body.
      this.insertAdapter = new FailedConfirmationInsertAdapter(this);
      this.deleteAdapter = new FailedConfirmationDeleteAdapter();
   }

   @Override
   public final Object query(String id, Continuation continuation) {
      // The surrounding whitespace in the SQL does not change the query, and the single
      // placeholder takes the id.
      String sql = "\n        SELECT * FROM t1 \n        WHERE c1 = ?\n    ";
      // Runs read-only and outside a transaction; the suspending call completes with the row or
      // null from readById.
      return DBUtil.performSuspending(this.database, true, false, (connection) -> {
         return readById(sql, id, this, connection);
      }, continuation);
   }

   @Override
   public final Object queryAll(Continuation continuation) {
      String sql = "SELECT * FROM t1";
      return DBUtil.performSuspending(this.database, true, false, (connection) -> {
         return readAll(sql, this, connection);
      }, continuation);
   }

   @Override
   public final Object insert(DbFailedConfirmation confirmation, Continuation continuation) {
      Object result = DBUtil.performSuspending(this.database, false, true, (connection) -> {
         return insertOne(this, confirmation, connection);
      }, continuation);
      // Whatever the block returns, a finished call yields Unit; only the suspension marker is
      // passed through unchanged.
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   @Override
   public final Object insert(List confirmations, Continuation continuation) {
      Object result = DBUtil.performSuspending(this.database, false, true, (connection) -> {
         return insertAll(this, confirmations, connection);
      }, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   @Override
   public final Object delete(DbFailedConfirmation confirmation, Continuation continuation) {
      Object result = DBUtil.performSuspending(this.database, false, true, (connection) -> {
         return deleteEntity(this, confirmation, connection);
      }, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   @Override
   public final Object delete(String id, Continuation continuation) {
      String sql = "\n        DELETE FROM t1 \n        WHERE c1 = ?\n    ";
      Object result = DBUtil.performSuspending(this.database, false, true, (connection) -> {
         return deleteById(sql, id, connection);
      }, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   @Override
   public final Object deleteAll(Continuation continuation) {
      String sql = "DELETE FROM t1";
      Object result = DBUtil.performSuspending(this.database, false, true, (connection) -> {
         return execute(sql, connection);
      }, continuation);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }

   /**
    * Steps only once, so if several rows shared an id, only the first would be returned; with no
    * row the result is null.
    */
   public static final DbFailedConfirmation readById(String sql, String id, FailedConfirmationDaoImpl dao, SQLiteConnection _connection) {
      SQLiteStatement _stmt = _connection.prepare(sql);

      DbFailedConfirmation result;
      try {
         _stmt.bindText(1, id);
         // Throws when the result set lacks c1 or c2, before any row is read.
         int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c1");
         int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c2");
         boolean hasRow = _stmt.step();
         result = null;
         if (hasRow) {
            String confirmationId = _stmt.getText(idIndex);
            // A SQL NULL becomes a null Integer, which is passed to fromCode.
            Integer typeCode = !_stmt.isNull(typeIndex) ? Integer.valueOf((int) _stmt.getLong(typeIndex)) : null;
            ProductType productType = ResultCodeMapper.fromCode(typeCode);
            // A code that fromCode cannot map aborts the read with IllegalStateException instead
            // of returning a partial object.
            if (productType == null) {
               throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
            }

            result = new DbFailedConfirmation(confirmationId, productType);
         }
      } finally {
         // Closed in finally so the statement is released even when a column lookup or the type
         // check throws.
         _stmt.close();
      }

      return result;
   }

   /**
    * Collects every row in the order the statement yields them. An empty table gives an empty
    * list, never null, but one bad type code throws and discards the rows read so far.
    */
   public static final List readAll(String sql, FailedConfirmationDaoImpl dao, SQLiteConnection _connection) {
      SQLiteStatement _stmt = _connection.prepare(sql);

      ArrayList result;
      try {
         int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c1");
         int typeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "c2");
         result = new ArrayList<>();

         while(_stmt.step()) {
            String confirmationId = _stmt.getText(idIndex);
            Integer typeCode = _stmt.isNull(typeIndex) ? null : Integer.valueOf((int) _stmt.getLong(typeIndex));
            ProductType productType = ResultCodeMapper.fromCode(typeCode);
            if (productType == null) {
               throw new IllegalStateException("Expected NON-NULL 'pellevan.saykit.feature.purchase.model.BillingProductType', but it was NULL.");
            }

            result.add(new DbFailedConfirmation(confirmationId, productType));
         }
      } finally {
         _stmt.close();
      }

      return result;
   }

   /**
    * Wraps the adapter call so performSuspending has a Unit result to return.
    */
   public static final Unit insertOne(FailedConfirmationDaoImpl dao, DbFailedConfirmation confirmation, SQLiteConnection connection) {
      dao.insertAdapter.insert(connection, confirmation);
      return Unit.INSTANCE;
   }

   public static final Unit insertAll(FailedConfirmationDaoImpl dao, List confirmations, SQLiteConnection connection) {
      dao.insertAdapter.insert(connection, confirmations);
      return Unit.INSTANCE;
   }

   /**
    * Deletes by entity through the delete adapter, unlike delete(String), which runs raw SQL.
    */
   public static final Unit deleteEntity(FailedConfirmationDaoImpl dao, DbFailedConfirmation confirmation, SQLiteConnection connection) {
      dao.deleteAdapter.handle(connection, confirmation);
      return Unit.INSTANCE;
   }

   /**
    * One step runs the DELETE; an id with no matching row simply deletes nothing, and no row count
    * is returned.
    */
   public static final Unit deleteById(String sql, String id, SQLiteConnection _connection) {
      SQLiteStatement _stmt = _connection.prepare(sql);

      try {
         _stmt.bindText(1, id);
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return Unit.INSTANCE;
   }

   /**
    * Runs a statement with no bound parameters; deleteAll uses it to clear the whole table.
    */
   public static final Unit execute(String sql, SQLiteConnection _connection) {
      SQLiteStatement _stmt = _connection.prepare(sql);

      try {
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return Unit.INSTANCE;
   }
}
