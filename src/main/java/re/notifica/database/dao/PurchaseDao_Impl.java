/*
 * Maps PurchaseEntity objects to rows of the `purchases` table and back, with adapters built once
 * in the constructor. Each write method runs inside its own transaction on the shared RoomDatabase
 * and returns a row id or a count of affected rows, and deletePurchases applies the delete adapter
 * to a whole list in a single transaction. Reads select every column, look up indexes by name, and
 * rebuild each entity, turning the time through DateConverter and the verified integer into a
 * Boolean. getPurchases returns a one-time list, and getLivePurchases returns LiveData that runs
 * the mapping again whenever the purchases table is invalidated.
 */
package re.notifica.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import re.notifica.database.converter.DateConverter;
import re.notifica.database.entity.PurchaseEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PurchaseDao_Impl implements PurchaseDao {
  // This database provides the transactions, the pooled queries and the invalidation tracker that
  // every method here uses.
  public final RoomDatabase __db;

  // Writes all five columns; because of REPLACE, inserting an `_id` that is already stored
  // replaces that row.
  public final EntityInsertionAdapter<PurchaseEntity> __insertionAdapterOfPurchaseEntity;

  // Matches only on `_id`, so the other fields of the purchase do not affect which row is deleted.
  public final EntityDeletionOrUpdateAdapter<PurchaseEntity> __deletionAdapterOfPurchaseEntity;

  // Rewrites all five columns of the row whose `_id` equals the entity's current id.
  public final EntityDeletionOrUpdateAdapter<PurchaseEntity> __updateAdapterOfPurchaseEntity;

  // A pooled statement that clears the table; deleteAll acquires it and releases it on every call.
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseEntity = new EntityInsertionAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholders bind in this order: 1 _id, 2 transaction_json, 3 time, 4 product_id and
        // 5 verified.
        return "INSERT OR REPLACE INTO `purchases` (`_id`,`transaction_json`,`time`,`product_id`,`verified`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTransactionJSON() == null) {
          stmt.bindNull(2);
        } else {
          // The transaction JSON is already a String and is stored exactly as given, with no
          // converter in between.
          stmt.bindString(2, value.getTransactionJSON());
        }
        final Long _tmp;
        // The time goes through DateConverter to a Long, and a null result is stored as NULL.
        _tmp = DateConverter.toTimestamp(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
        final Integer _tmp_1;
        if (value.getVerified() == null) {
          _tmp_1 = null;
        } else {
          // verified is stored as 1 for true, 0 for false, and NULL when it is unset.
          _tmp_1 = value.getVerified() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfPurchaseEntity = new EntityDeletionOrUpdateAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // A null id compares with `= NULL`, which matches no row, so the delete count is 0.
        return "DELETE FROM `purchases` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPurchaseEntity = new EntityDeletionOrUpdateAdapter<PurchaseEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholder 6 in the WHERE clause is bound from the same id as the SET, so an update
        // never changes a purchase's id; an id that isn't stored updates 0 rows. With OR ABORT, a
        // constraint failure throws, and the surrounding transaction then rolls back.
        return "UPDATE OR ABORT `purchases` SET `_id` = ?,`transaction_json` = ?,`time` = ?,`product_id` = ?,`verified` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTransactionJSON() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTransactionJSON());
        }
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
        final Integer _tmp_1;
        if (value.getVerified() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getVerified() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // Position 6 repeats the id for the WHERE clause.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM purchases";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PurchaseEntity purchase) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back;
    // otherwise the SQLite rowid of the written row is returned.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPurchaseEntity.insertAndReturnId(purchase);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final PurchaseEntity purchase) {
    // delete returns 1 when a stored purchase has this id, and 0 otherwise.
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfPurchaseEntity.handle(purchase);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deletePurchases(final List<PurchaseEntity> purchases) {
    // Every purchase is deleted inside one transaction and the counts are added up. For example, a
    // list of three where only two ids are stored returns 2, an empty list returns 0, and if any
    // delete throws, none of them are kept.
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfPurchaseEntity.handleMultiple(purchases);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final PurchaseEntity purchase) {
    // update returns the number of rows changed, which is 0 when no stored purchase has this id.
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPurchaseEntity.handle(purchase);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the pool even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PurchaseEntity>> getLivePurchases() {
    final String _sql = "SELECT * FROM purchases";
    // A single query object serves every run of call() and is freed only by finalize, because
    // LiveData may run it again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the purchases table is watched, and false means call() is not wrapped in a transaction;
    // each invalidation publishes a new list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"purchases"}, false, new Callable<List<PurchaseEntity>>() {
      @Override
      public void finalize() {
        _statement.release();
      }

      @Override
      public List<PurchaseEntity> call() throws Exception {
        // The cursor is closed after every run, while the statement is kept for later ones.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The indexes are resolved by name before the loop; a missing column throws instead of
          // being read at the wrong position.
          final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfTransactionJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_json");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PurchaseEntity _item;
            _item = new PurchaseEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfDbId);
            _item.setId(_tmpId);
            final String _tmpTransactionJSON;
            _tmpTransactionJSON = _cursor.getString(_cursorIndexOfTransactionJSON);
            _item.setTransactionJSON(_tmpTransactionJSON);
            final Long _tmp;
            // The NULL check runs first, so an unset time reaches DateConverter as null rather
            // than as a number.
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTime);
            }
            _item.setTime(DateConverter.toDate(_tmp));
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            _item.setProductId(_tmpProductId);
            final Integer _tmp_1;
            // For verified, NULL stays null, 0 becomes false, and any other integer becomes true;
            // for example, 1 reads as true.
            if (_cursor.isNull(_cursorIndexOfVerified)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
            }
            final Boolean _tmpVerified;
            if (_tmp_1 == null) {
              _tmpVerified = null;
            } else {
              _tmpVerified = _tmp_1 != 0;
            }
            _item.setVerified(_tmpVerified);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<PurchaseEntity> getPurchases() {
    // getPurchases runs once on the caller's thread, and its query is released in finally because
    // nothing reuses it.
    final String _sql = "SELECT * FROM purchases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTransactionJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "transaction_json");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
      final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
      // The list is presized to the row count, so an empty table gives an empty list.
      final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PurchaseEntity _item;
        _item = new PurchaseEntity();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfDbId);
        _item.setId(_tmpId);
        final String _tmpTransactionJSON;
        _tmpTransactionJSON = _cursor.getString(_cursorIndexOfTransactionJSON);
        _item.setTransactionJSON(_tmpTransactionJSON);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTime);
        }
        _item.setTime(DateConverter.toDate(_tmp));
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        _item.setProductId(_tmpProductId);
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfVerified)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
        }
        final Boolean _tmpVerified;
        if (_tmp_1 == null) {
          _tmpVerified = null;
        } else {
          _tmpVerified = _tmp_1 != 0;
        }
        _item.setVerified(_tmpVerified);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released only after its cursor has been closed.
      _statement.release();
    }
  }
}
