/*
 * Maps PassEntity objects to rows of the `passes` table and back, using Room adapters that the
 * constructor builds once and the write methods reuse. Each write method (insert, update, delete,
 * deleteAll) runs one statement inside its own transaction on the shared RoomDatabase and returns
 * a row id or a row count. The read methods run SELECT * FROM passes, look up column indexes by
 * name, and rebuild entities one field at a time, with dates and JSON going through the
 * converters. getPasses returns a one-time list, and getLivePasses returns LiveData that runs the
 * same mapping again whenever the passes table is invalidated.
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
import re.notifica.database.converter.JSONObjectConverter;
import re.notifica.database.entity.PassEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PassDao_Impl implements PassDao {
  // The database that every adapter and query here runs against; it also provides the transaction
  // calls and the invalidation tracker used by getLivePasses.
  public final RoomDatabase __db;

  // Writes all nine columns of a PassEntity; because of the REPLACE conflict clause, inserting a
  // serial number that is already stored replaces that row instead of failing.
  public final EntityInsertionAdapter<PassEntity> __insertionAdapterOfPassEntity;

  // Matches on the serial number only, so the other fields of the entity passed in do not affect
  // which row is removed.
  public final EntityDeletionOrUpdateAdapter<PassEntity> __deletionAdapterOfPassEntity;

  // Rewrites all nine columns of the row whose serial number equals the entity's current serial
  // number.
  public final EntityDeletionOrUpdateAdapter<PassEntity> __updateAdapterOfPassEntity;

  // A single pooled statement that clears the table; deleteAll acquires it and releases it on
  // every call so it can be reused.
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Each adapter pairs fixed SQL with a bind method that the matching DAO method calls for each
  // entity written.
  public PassDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassEntity = new EntityInsertionAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the bind positions below, from 1 for serial_number to 9
        // for last_updated_timestamp.
        return "INSERT OR REPLACE INTO `passes` (`serial_number`,`pass_json`,`voided`,`relevance_date_timestamp`,`max_distance`,`grouping_identifier`,`pass_type`,`expiration_date_timestamp`,`last_updated_timestamp`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        // The typed bind calls only ever receive non-null values, and a null field is bound as SQL
        // NULL instead.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final String _tmp;
        // The JSON object is stored as text in column 2, and a null result from the converter
        // becomes NULL.
        _tmp = JSONObjectConverter.toString(value.getPassJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Integer _tmp_1;
        if (value.getVoided() == null) {
          _tmp_1 = null;
        } else {
          // The Boolean is stored as an integer: true becomes 1, false becomes 0, and null becomes
          // NULL.
          _tmp_1 = value.getVoided() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        final Long _tmp_2;
        // Dates are turned into a Long by DateConverter and a null result is stored as NULL;
        // columns 8 and 9 follow the same rule.
        _tmp_2 = DateConverter.toTimestamp(value.getRelevanceDateTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        if (value.getMaxDistance() == null) {
          stmt.bindNull(5);
        } else {
          // Unboxing the Double is reached only after the null check above, so the value is stored
          // as a REAL.
          stmt.bindDouble(5, value.getMaxDistance());
        }
        if (value.getGroupingIdentifier() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGroupingIdentifier());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          // The type field is stored in the pass_type column, and the readers map pass_type back
          // through setType.
          stmt.bindString(7, value.getType());
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpirationDateTimestamp());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = DateConverter.toTimestamp(value.getLastUpdatedTimestamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
      }
    };
    this.__deletionAdapterOfPassEntity = new EntityDeletionOrUpdateAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // If the serial number is null, `= NULL` matches no row in SQL, so delete removes nothing
        // and returns 0.
        return "DELETE FROM `passes` WHERE `serial_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
      }
    };
    this.__updateAdapterOfPassEntity = new EntityDeletionOrUpdateAdapter<PassEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause uses placeholder 10, which is bound from the same serial number as the
        // SET, so the row can't be moved to a new serial number; a pass that isn't stored updates
        // 0 rows. With OR ABORT, a constraint failure throws, and the caller's transaction then
        // rolls back.
        return "UPDATE OR ABORT `passes` SET `serial_number` = ?,`pass_json` = ?,`voided` = ?,`relevance_date_timestamp` = ?,`max_distance` = ?,`grouping_identifier` = ?,`pass_type` = ?,`expiration_date_timestamp` = ?,`last_updated_timestamp` = ? WHERE `serial_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PassEntity value) {
        if (value.getSerialNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSerialNumber());
        }
        final String _tmp;
        _tmp = JSONObjectConverter.toString(value.getPassJSON());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final Integer _tmp_1;
        if (value.getVoided() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getVoided() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.toTimestamp(value.getRelevanceDateTimestamp());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_2);
        }
        if (value.getMaxDistance() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getMaxDistance());
        }
        if (value.getGroupingIdentifier() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGroupingIdentifier());
        }
        if (value.getType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getType());
        }
        final Long _tmp_3;
        _tmp_3 = DateConverter.toTimestamp(value.getExpirationDateTimestamp());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = DateConverter.toTimestamp(value.getLastUpdatedTimestamp());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_4);
        }
        // Position 10 feeds the WHERE clause and repeats the value bound at position 1.
        if (value.getSerialNumber() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getSerialNumber());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause this removes every row, and deleteAll returns how many were
        // removed.
        final String _query = "DELETE FROM passes";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PassEntity pass) {
    // insert runs in its own transaction: if binding or the statement throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back. The result is the SQLite
    // rowid of the row written, which is a new row even when an existing serial number was
    // replaced.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPassEntity.insertAndReturnId(pass);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final PassEntity pass) {
    // delete returns the number of rows removed: 1 when a stored pass has this serial number, and
    // 0 otherwise.
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfPassEntity.handle(pass);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final PassEntity pass) {
    // update returns the number of rows changed, which is 0 when no stored pass has the entity's
    // serial number.
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfPassEntity.handle(pass);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it goes back to the pool even when the delete throws.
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
  public LiveData<List<PassEntity>> getLivePasses() {
    final String _sql = "SELECT * FROM passes";
    // The query object is created once here and shared by every later run of call(), so it is
    // released in the callable's finalize rather than after one run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the passes table is watched, and false means call() is not wrapped in a transaction.
    // Each invalidation runs call() again and publishes a new list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"passes"}, false, new Callable<List<PassEntity>>() {
      @Override
      public void finalize() {
        // This releases the pooled query only when the callable itself is garbage-collected,
        // because earlier runs still needed it.
        _statement.release();
      }

      @Override
      public List<PassEntity> call() throws Exception {
        // The cursor is closed in finally on every run, while the statement is kept for the next
        // one.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, before the loop; a missing column
          // throws here instead of reading the wrong column.
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
          final int _cursorIndexOfPassJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_json");
          final int _cursorIndexOfVoided = CursorUtil.getColumnIndexOrThrow(_cursor, "voided");
          final int _cursorIndexOfRelevanceDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "relevance_date_timestamp");
          final int _cursorIndexOfMaxDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "max_distance");
          final int _cursorIndexOfGroupingIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "grouping_identifier");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_type");
          final int _cursorIndexOfExpirationDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date_timestamp");
          final int _cursorIndexOfLastUpdatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_timestamp");
          // The list is presized to the row count, so an empty table gives an empty list and not
          // null.
          final List<PassEntity> _result = new ArrayList<PassEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PassEntity _item;
            _item = new PassEntity();
            final String _tmpSerialNumber;
            _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            _item.setSerialNumber(_tmpSerialNumber);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPassJSON);
            _item.setPassJSON(JSONObjectConverter.toJSONObject(_tmp));
            final Integer _tmp_1;
            // For voided, NULL stays null, 0 becomes false, and any other integer becomes true;
            // for example, 2 reads as true.
            if (_cursor.isNull(_cursorIndexOfVoided)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfVoided);
            }
            final Boolean _tmpVoided;
            if (_tmp_1 == null) {
              _tmpVoided = null;
            } else {
              _tmpVoided = _tmp_1 != 0;
            }
            _item.setVoided(_tmpVoided);
            final Long _tmp_2;
            // The NULL check runs before getLong, so a missing date reaches DateConverter as null
            // rather than as a number.
            if (_cursor.isNull(_cursorIndexOfRelevanceDateTimestamp)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfRelevanceDateTimestamp);
            }
            _item.setRelevanceDateTimestamp(DateConverter.toDate(_tmp_2));
            final Double _tmpMaxDistance;
            // A NULL max_distance stays null instead of being read as a numeric value.
            if (_cursor.isNull(_cursorIndexOfMaxDistance)) {
              _tmpMaxDistance = null;
            } else {
              _tmpMaxDistance = _cursor.getDouble(_cursorIndexOfMaxDistance);
            }
            _item.setMaxDistance(_tmpMaxDistance);
            final String _tmpGroupingIdentifier;
            _tmpGroupingIdentifier = _cursor.getString(_cursorIndexOfGroupingIdentifier);
            _item.setGroupingIdentifier(_tmpGroupingIdentifier);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.setType(_tmpType);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfExpirationDateTimestamp)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfExpirationDateTimestamp);
            }
            _item.setExpirationDateTimestamp(DateConverter.toDate(_tmp_3));
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedTimestamp)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfLastUpdatedTimestamp);
            }
            _item.setLastUpdatedTimestamp(DateConverter.toDate(_tmp_4));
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
  public List<PassEntity> getPasses() {
    // getPasses runs once on the caller's thread and releases both the cursor and the query in
    // finally, because nothing reuses them.
    final String _sql = "SELECT * FROM passes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfPassJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_json");
      final int _cursorIndexOfVoided = CursorUtil.getColumnIndexOrThrow(_cursor, "voided");
      final int _cursorIndexOfRelevanceDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "relevance_date_timestamp");
      final int _cursorIndexOfMaxDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "max_distance");
      final int _cursorIndexOfGroupingIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "grouping_identifier");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "pass_type");
      final int _cursorIndexOfExpirationDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date_timestamp");
      final int _cursorIndexOfLastUpdatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated_timestamp");
      final List<PassEntity> _result = new ArrayList<PassEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PassEntity _item;
        _item = new PassEntity();
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _item.setSerialNumber(_tmpSerialNumber);
        final String _tmp;
        // pass_json text is turned back into a JSON object by the converter, which handles the
        // value whether or not it is null.
        _tmp = _cursor.getString(_cursorIndexOfPassJSON);
        _item.setPassJSON(JSONObjectConverter.toJSONObject(_tmp));
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfVoided)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfVoided);
        }
        final Boolean _tmpVoided;
        if (_tmp_1 == null) {
          _tmpVoided = null;
        } else {
          _tmpVoided = _tmp_1 != 0;
        }
        _item.setVoided(_tmpVoided);
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRelevanceDateTimestamp)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfRelevanceDateTimestamp);
        }
        _item.setRelevanceDateTimestamp(DateConverter.toDate(_tmp_2));
        final Double _tmpMaxDistance;
        if (_cursor.isNull(_cursorIndexOfMaxDistance)) {
          _tmpMaxDistance = null;
        } else {
          _tmpMaxDistance = _cursor.getDouble(_cursorIndexOfMaxDistance);
        }
        _item.setMaxDistance(_tmpMaxDistance);
        final String _tmpGroupingIdentifier;
        _tmpGroupingIdentifier = _cursor.getString(_cursorIndexOfGroupingIdentifier);
        _item.setGroupingIdentifier(_tmpGroupingIdentifier);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfExpirationDateTimestamp)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfExpirationDateTimestamp);
        }
        _item.setExpirationDateTimestamp(DateConverter.toDate(_tmp_3));
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfLastUpdatedTimestamp)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfLastUpdatedTimestamp);
        }
        _item.setLastUpdatedTimestamp(DateConverter.toDate(_tmp_4));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to the pool only after the cursor over it has been closed.
      _statement.release();
    }
  }
}
