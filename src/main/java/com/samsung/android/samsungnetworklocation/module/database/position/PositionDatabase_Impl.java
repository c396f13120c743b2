/*
 * Implements PositionDatabase for Room. It defines the version-1 schema of the single Position
 * table, checks an existing file against that schema on open, wires Room's callbacks and
 * invalidation tracking, and hands out one lazily created PositionDaoImpl. createOpenHelper passes
 * its configuration to whichever open-helper factory the builder set, which in PositionDatabase is
 * the SQLCipher factory, so encryption happens below this class. Room.databaseBuilder finds this
 * class by the name PositionDatabase plus the _Impl suffix.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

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

public final class PositionDatabase_Impl extends PositionDatabase {
    // --------------------------------------------------
    // fields
    // --------------------------------------------------
    private volatile PositionDao positionDao;

    // --------------------------------------------------
    // override methods
    // --------------------------------------------------
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The helper takes the context and file name from Room's configuration, and it uses
        // RoomOpenHelper as the callback that creates or checks the schema when the file opens.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        // 1 is the schema version, and the two hash strings after the delegate are compared with
        // the hash stored in room_master_table to detect a file with a different schema.
        builder.callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The column types and NOT NULL flags here must match onValidateSchema exactly, or
                // a freshly created file would fail its own check.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Position` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `reqSn` INTEGER NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `dbKey` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `whiteFlag` INTEGER NOT NULL, `reserved` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash that later opens compare against.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '30de7192251f7cfd62c33eca4e07be12')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Position is dropped, and then every registered callback is told about the
                // destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `Position`");
                if (PositionDatabase_Impl.this.mCallbacks != null) {
                    int size = PositionDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PositionDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (PositionDatabase_Impl.this.mCallbacks != null) {
                    int size = PositionDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PositionDatabase_Impl.this.mCallbacks.get(i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set up before the registered
                // callbacks run, so those callbacks can already use this database.
                PositionDatabase_Impl.this.mDatabase = _db;
                PositionDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (PositionDatabase_Impl.this.mCallbacks != null) {
                    int size = PositionDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        PositionDatabase_Impl.this.mCallbacks.get(i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Describes the expected columns by name, type, NOT NULL flag, primary-key
                // position (1 for id, 0 for the others) and a missing default. TableInfo.read
                // builds the same description from the file. Any difference in columns, foreign
                // keys or indices fails the check with a message that shows both descriptions.
                HashMap<String, TableInfo.Column> _columnsPosition = new HashMap<>(9);
                _columnsPosition.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPosition.put("reqSn", new TableInfo.Column("reqSn", "INTEGER", true, 0, null, 1));
                _columnsPosition.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsPosition.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsPosition.put("dbKey", new TableInfo.Column("dbKey", "TEXT", true, 0, null, 1));
                _columnsPosition.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
                _columnsPosition.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, 1));
                _columnsPosition.put("whiteFlag", new TableInfo.Column("whiteFlag", "INTEGER", true, 0, null, 1));
                _columnsPosition.put("reserved", new TableInfo.Column("reserved", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysPosition = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesPosition = new HashSet<>(0);
                TableInfo _infoPosition = new TableInfo("Position", _columnsPosition, _foreignKeysPosition, _indicesPosition);
                TableInfo _existingPosition = TableInfo.read(_db, "Position");
                if (_infoPosition.equals(_existingPosition)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "Position(com.samsung.android.samsungnetworklocation.module.database.position.PositionItem).\n Expected:\n" + _infoPosition + "\n" + " Found:\n" + _existingPosition);
            }
        }, "30de7192251f7cfd62c33eca4e07be12", "aa1220dfe69fb7389a038d91f89b428e"));
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = builder.build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Position`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete, a full WAL checkpoint writes pending changes into the main file.
            // VACUUM, which SQLite refuses inside a transaction, runs only when no outer
            // transaction is open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks only the Position table, with no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Position");
    }

    @Override
    public PositionDao getPositionDao() {
        // Creates the DAO lazily with double-checked locking on a volatile field, so each database
        // instance builds one PositionDaoImpl, at most once, even under concurrent calls.
        if (this.positionDao != null) {
            return this.positionDao;
        }
        synchronized (this) {
            if (this.positionDao == null) {
                this.positionDao = new PositionDaoImpl(this);
            }
            return this.positionDao;
        }
    }
}
