/*
 * Room-generated concrete form of ScanDatabase. It supplies the open helper that creates the Scan
 * table and validates its schema at schema version 1. It empties the table and compacts the file,
 * registers the Scan table with the invalidation tracker, and lazily creates the single
 * ScanDao_Impl. Room drives createOpenHelper and createInvalidationTracker during database setup.
 * The DAO, clearAllTables and the open callbacks all work on the database that onOpen stores in
 * mDatabase.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScanDatabase_Impl extends ScanDatabase {
  private volatile ScanDao _scanDao;

  // Wraps the schema delegate in a RoomOpenHelper and hands it to the configured factory, which
  // opens the file under the configured name.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate reports schema version 1. The two hash strings passed after it are compared by
    // RoomOpenHelper against the value stored in room_master_table, to detect a file whose schema
    // differs from this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is INTEGER PRIMARY KEY AUTOINCREMENT, which pairs with the DAO binding nullif(?, 0).
        // Every other column is NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Scan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sn` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `ssid` TEXT NOT NULL, `bssid` TEXT NOT NULL, `level` INTEGER NOT NULL, `freq` INTEGER NOT NULL, `reserved` TEXT NOT NULL)");
        // The master table holds one row with id 42 that records the schema identity hash.
        // RoomOpenHelper reads it back on each open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bcbe2b9f064918e4ed7f2e7228d64ebb')");
      }

      // Runs on destructive migration. The Scan table is dropped before callbacks are told, so
      // callbacks see the table already gone.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Scan`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase must be set before the tracker is initialised and callbacks run, because both
      // work against the opened database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // FTS sync triggers are dropped before a migration. This schema declares no FTS tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected Scan layout and compares it with what TableInfo.read finds in the
      // file. The third argument marks each column NOT NULL, and the fourth gives its primary-key
      // position: 1 for id alone, 0 for the rest. Any difference in name, type, nullability or
      // key, or any extra foreign key or index, fails validation with a message listing both
      // layouts.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsScan = new HashMap<String, TableInfo.Column>(8);
        _columnsScan.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsScan.put("sn", new TableInfo.Column("sn", "INTEGER", true, 0, null, 1));
        _columnsScan.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsScan.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 0, null, 1));
        _columnsScan.put("bssid", new TableInfo.Column("bssid", "TEXT", true, 0, null, 1));
        _columnsScan.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, 1));
        _columnsScan.put("freq", new TableInfo.Column("freq", "INTEGER", true, 0, null, 1));
        _columnsScan.put("reserved", new TableInfo.Column("reserved", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScan = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScan = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScan = new TableInfo("Scan", _columnsScan, _foreignKeysScan, _indicesScan);
        final TableInfo _existingScan = TableInfo.read(_db, "Scan");
        if (! _infoScan.equals(_existingScan)) {
          return new RoomOpenHelper.ValidationResult(false, "Scan(com.samsung.android.samsungnetworklocation.module.database.scan.ScanRecord).\n"
                  + " Expected:\n" + _infoScan + "\n"
                  + " Found:\n" + _existingScan);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bcbe2b9f064918e4ed7f2e7228d64ebb", "6c228a39587f40df6939fdbe58a0e07d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Must not run on the main thread. The DELETE runs in a transaction. The finally block still
  // checkpoints and vacuums after a failed delete.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Scan`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the deleted pages into the main file first. VACUUM runs only
      // when no transaction is open, because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Only the Scan table is tracked, with no shadow tables and no views mapped to tables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Scan");
  }

  // Double-checked creation on the volatile field yields one DAO per database instance, while
  // later calls skip the lock.
  @Override
  public ScanDao getScanDao() {
    if (_scanDao != null) {
      return _scanDao;
    } else {
      synchronized(this) {
        if(_scanDao == null) {
          _scanDao = new ScanDao_Impl(this);
        }
        return _scanDao;
      }
    }
  }
}
