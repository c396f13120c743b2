/*
 * Runs each Position operation as SQL against one RoomDatabase. Writes use statements prepared
 * once in the constructor; each call acquires its statement, binds it, executes it inside a
 * transaction, and releases it in finally. Reads acquire a pooled RoomSQLiteQuery and map every
 * cursor row to a new PositionItem. They close the cursor and release the query in finally. Every
 * method first asserts that it is not inside a suspending transaction. The database handle and the
 * five statement holders are set once and shared by all calls.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PositionDaoImpl implements PositionDao {
    // --------------------------------------------------
    // fields
    // --------------------------------------------------
    private final SharedSQLiteStatement deleteByKeyStatement;
    private final SharedSQLiteStatement deleteOldestStatement;
    private final SharedSQLiteStatement deleteOlderThanStatement;
    private final EntityInsertionAdapter<PositionItem> insertAdapter;
    private final SharedSQLiteStatement incrementReservedStatement;
    private final RoomDatabase database;

    // --------------------------------------------------
    // initialization
    // --------------------------------------------------
    public PositionDaoImpl(RoomDatabase __db) {
        this.database = __db;
        // Binds the nine values in the same order as the column list in createQuery, so changing
        // one side alone puts values in the wrong columns.
        this.insertAdapter = new EntityInsertionAdapter<PositionItem>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, and SQLite then assigns the next
                // AUTOINCREMENT id. A new PositionItem has id 0, so it always receives a fresh id.
                // OR IGNORE skips, without an error, a row that breaks a constraint, such as an id
                // that already exists or a NULL in a NOT NULL column.
                return "INSERT OR IGNORE INTO `Position` (`id`,`reqSn`,`type`,`timestamp`,`dbKey`,`lat`,`lon`,`whiteFlag`,`reserved`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PositionItem value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getReqSn());
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                stmt.bindLong(4, value.getTimestamp());
                if (value.getDbKey() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDbKey());
                }
                stmt.bindDouble(6, value.getLat());
                stmt.bindDouble(7, value.getLon());
                // The boolean is stored as 1 or 0, and the read methods map any non-zero value
                // back to true.
                stmt.bindLong(8, value.isWhiteFlag() ? 1 : 0);
                stmt.bindLong(9, value.getReserved());
            }
        };
        this.deleteOldestStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes the limit rows with the smallest ids, which under AUTOINCREMENT are the
                // earliest inserted. For example, with ids 1 to 10 and limit 3, rows 1, 2 and 3
                // are removed. A limit of zero removes nothing, and a negative limit means no
                // bound in SQLite, so every row is removed.
                return "DELETE FROM Position WHERE id IN (SELECT id FROM POSITION ORDER BY id ASC LIMIT ?)";
            }
        };
        this.deleteOlderThanStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The comparison is strict, so a row whose timestamp equals expireTime is kept.
                return "DELETE FROM Position WHERE timestamp < ?";
            }
        };
        this.deleteByKeyStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Position WHERE dbKey = ?";
            }
        };
        this.incrementReservedStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Raises the counter on every row that shares the key, not just one row; when no
                // row has the key, nothing changes.
                return "UPDATE Position SET reserved = reserved + 1 WHERE dbKey = ?";
            }
        };
    }

    @Override
    public void insert(PositionItem item) {
        // The single insert runs in its own transaction, so endTransaction rolls it back if insert
        // throws before setTransactionSuccessful.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(item);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void incrementReserved(String dbKey) {
        this.database.assertNotSuspendingTransaction();
        // acquire borrows the prepared statement, and the finally block returns it with release
        // even when execution throws, so later calls can reuse it.
        SupportSQLiteStatement stmt = this.incrementReservedStatement.acquire();
        // A null key binds SQL NULL, and dbKey = NULL matches no row, so the update then changes
        // nothing.
        if (dbKey == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, dbKey);
        }
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of changed rows, but the count is discarded,
            // so callers cannot tell whether the key existed.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.incrementReservedStatement.release(stmt);
        }
    }

    @Override
    public List<PositionItem> findByDbKey(String dbKey) {
        // The query comes from a pool keyed by its argument count of 1, and it must not be used
        // after release.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Position WHERE dbKey = ?", 1);
        if (dbKey == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, dbKey);
        }
        this.database.assertNotSuspendingTransaction();
        // false asks for no cursor copy, and null passes no cancellation signal.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Each column index is looked up by name once, before the loop, and a missing column
            // throws instead of giving -1.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfReqSn = CursorUtil.getColumnIndexOrThrow(_cursor, "reqSn");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfDbKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dbKey");
            int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
            int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
            int _cursorIndexOfWhiteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteFlag");
            int _cursorIndexOfReserved = CursorUtil.getColumnIndexOrThrow(_cursor, "reserved");
            // The list is sized by the row count, so no matching rows gives an empty list, never
            // null.
            List<PositionItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                PositionItem _item = new PositionItem();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setReqSn(_cursor.getInt(_cursorIndexOfReqSn));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _item.setDbKey(_cursor.getString(_cursorIndexOfDbKey));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLon));
                _item.setWhiteFlag(_cursor.getInt(_cursorIndexOfWhiteFlag) != 0);
                _item.setReserved(_cursor.getInt(_cursorIndexOfReserved));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed before the pooled query is released, and both happen even when
            // mapping throws.
            _statement.release();
        }
    }

    @Override
    public List<PositionItem> findByType(String type, int limit) {
        // Returns rows of one type with the highest reserved counts first, and rows with equal
        // counts come in no defined order. For example, with counts 5, 2 and 9 and limit 2, the
        // result is the rows with 9 and then 5. A negative limit returns every matching row.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Position WHERE type = ? ORDER BY reserved DESC LIMIT ?", 2);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        _statement.bindLong(2, limit);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfReqSn = CursorUtil.getColumnIndexOrThrow(_cursor, "reqSn");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfDbKey = CursorUtil.getColumnIndexOrThrow(_cursor, "dbKey");
            int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
            int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
            int _cursorIndexOfWhiteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteFlag");
            int _cursorIndexOfReserved = CursorUtil.getColumnIndexOrThrow(_cursor, "reserved");
            List<PositionItem> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                PositionItem _item = new PositionItem();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setReqSn(_cursor.getInt(_cursorIndexOfReqSn));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _item.setDbKey(_cursor.getString(_cursorIndexOfDbKey));
                _item.setLat(_cursor.getDouble(_cursorIndexOfLat));
                _item.setLon(_cursor.getDouble(_cursorIndexOfLon));
                _item.setWhiteFlag(_cursor.getInt(_cursorIndexOfWhiteFlag) != 0);
                _item.setReserved(_cursor.getInt(_cursorIndexOfReserved));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByKey(String dbKey) {
        this.database.assertNotSuspendingTransaction();
        // Removes every row with the key, and a null key binds NULL, which matches nothing.
        SupportSQLiteStatement _stmt = this.deleteByKeyStatement.acquire();
        if (dbKey == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, dbKey);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByKeyStatement.release(_stmt);
        }
    }

    @Override
    public void deleteOldest(int limit) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteOldestStatement.acquire();
        // The limit goes straight into the LIMIT of the subquery, with the same effects for zero
        // and negative values as described at the statement.
        _stmt.bindLong(1, limit);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteOldestStatement.release(_stmt);
        }
    }

    @Override
    public void deleteOlderThan(long expireTime) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteOlderThanStatement.acquire();
        _stmt.bindLong(1, expireTime);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteOlderThanStatement.release(_stmt);
        }
    }

    @Override
    public int countRaw(SupportSQLiteQuery query) {
        int _result = 0;
        this.database.assertNotSuspendingTransaction();
        // Runs any query the caller builds and reads the first column of the first row as an int.
        // A query that returns no rows, such as VACUUM, yields 0. The caller owns the query, so
        // only the cursor is closed here.
        Cursor _cursor = DBUtil.query(this.database, query, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public int countByType(String type) {
        int _result = 0;
        // A null type binds NULL, which equals nothing, so the count is 0.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Position WHERE type = ?", 1);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countAll() {
        int _result = 0;
        // The query has no arguments, so the pooled query is acquired with an argument count of 0.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Position", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
