/*
 * Keeps one process-wide Room database of positions, encrypted through SQLCipher, and exposes it
 * through a static companion whose methods take a Context. Every companion call goes through
 * getDatabase, which builds the database on first use with a key obtained from PositionKeyStore.
 * If no key can be produced, the instance stays null, and each call then does nothing, returns 0,
 * or returns an empty list. A missing or undecryptable stored key causes the encrypted file to be
 * deleted before a new key is used or null is returned.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.samsung.android.samsungnetworklocation.R;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class PositionDatabase extends RoomDatabase {
    // --------------------------------------------------
    // fields
    // --------------------------------------------------
    public static final  PositionDatabaseCompanion companion = new PositionDatabaseCompanion();
    /**
     * Volatile so that the unlocked read in getDatabase sees a fully built instance published by
     * another thread.
     */
    private static volatile PositionDatabase instance;

    // --------------------------------------------------
    // Abstract Method Holder
    // --------------------------------------------------
    public abstract PositionDao getPositionDao();

    // --------------------------------------------------
    // Companion Object
    // --------------------------------------------------
    public static final class PositionDatabaseCompanion {
        private PositionDatabaseCompanion() {
        }

        /**
         * Uses double-checked locking: the unlocked read serves the common case, and the second
         * read inside synchronized keeps two threads from building two databases. If creation
         * yields null, instance stays null and the next call tries again.
         */
        private final PositionDatabase getDatabase(Context context) {
            PositionDatabase db = instance;
            if (db == null) {
                synchronized (this) {
                    db = instance;
                    if (db == null) {
                        db = companion.createDatabase(context);
                        instance = db;
                    }
                }
            }
            return db;
        }

        /**
         * The database is built only when a key is available. The key goes to the SQLCipher open-helper
         * factory. Without a key this returns whatever instance already holds, which is null on a
         * first failed attempt.
         */
        private final PositionDatabase createDatabase(Context context) {
            byte[] key = getDatabaseKey(context);
            if (key != null) {
                // The file name comes from the same string resource that deleteEncryptedDatabase
                // uses, so both refer to one file.
                RoomDatabase.Builder<PositionDatabase> builderDB = Room.databaseBuilder(context.getApplicationContext(), PositionDatabase.class, context.getResources().getString(R.string.POSITION_ENC_DB_NAME));
                builderDB.openHelperFactory(new SupportOpenHelperFactory(key));
                instance = builderDB.build();
            }
            return instance;
        }

        private final void deleteEncryptedDatabase(Context context) {
            SnlpLogger.instance.debug("[SNLP]PositionDatabase", "@deleteEncryptedDbIfExists");
            // getDatabasePath resolves the name inside the app's database directory, and when no
            // file exists there is nothing to delete.
            File dbFile = context.getDatabasePath(context.getResources().getString(R.string.POSITION_ENC_DB_NAME));
            if (dbFile.exists()) {
                SnlpLogger.instance.info("[SNLP]PositionDatabase", "delete database");
                dbFile.delete();
            }
        }

        /**
         * Returns the raw key bytes for SQLCipher, or null. With no stored encrypted key, or with
         * the key store reporting no key, it deletes the old database file and generates random
         * bytes. It then creates a key, passes the bytes through encryptKey and then decryptKey,
         * and returns the result. Otherwise it decrypts the stored key. A RuntimeException on
         * either path is logged and leaves the result null.
         */
        private final byte[] getDatabaseKey(Context context) {
            SnlpLogger.instance.debug("[SNLP]PositionDatabase", "@getKey");
            PositionKeyStore keyStore = new PositionKeyStore(context);
            byte[] encryptedLocalKey = keyStore.loadStoredKey();
            byte[] key = null;
            // The file is deleted before a new key is made, so a file encrypted under an earlier
            // key is never opened with the new one.
            if (encryptedLocalKey == null || keyStore.hasKey() == false) {
                deleteEncryptedDatabase(context);
                byte[] secureRandomKey = keyStore.newRandomBytes();
                try {
                    keyStore.createKey();
                    key = keyStore.decryptKey(keyStore.encryptKey(secureRandomKey));
                } catch (RuntimeException e) {
                    SnlpLogger.instance.error("[SNLP]PositionDatabase", "Can't generate key, " + e);
                }
            } else {
                SnlpLogger.instance.debug("[SNLP]PositionDatabase", "encryptedLocalKey exists");
                try {
                    key = keyStore.decryptKey(encryptedLocalKey);
                } catch (RuntimeException e) {
                    SnlpLogger.instance.error("[SNLP]PositionDatabase", "Exception, " + e);
                    deleteEncryptedDatabase(context);
                    keyStore.removeStoredKey();
                }
            }
            return key;
        }

        /**
         * Each public method below follows the same pattern: it rejects a null argument by
         * throwing, fetches the shared database, and skips the work when the database or its DAO
         * is null.
         */
        public final void trimOldest(Context context, int loadLimit) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    // Drops the loadLimit rows with the smallest ids.
                    dao.deleteOldest(loadLimit);
                }
            }
        }

        public final void trimOlderThan(Context context, long timestamp) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    dao.deleteOlderThan(timestamp);
                }
            }
        }

        public final void deleteByKey(Context context, String dbKey) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(dbKey, "dbKey");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    dao.deleteByKey(dbKey);
                }
            }
        }

        public final int getCount(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    return dao.countAll();
                }
            }
            // A return of 0 also stands for an unavailable database, so it looks the same as an
            // empty table.
            return 0;
        }

        public final int getCountByType(Context context, String type) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(type, "type");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    return dao.countByType(type);
                }
            }
            return 0;
        }

        public final void replacePosition(Context context, PositionItem item) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(item, "item");
            // The delete and the insert run in separate transactions, so a reader between them can
            // find the key absent.
            deleteByKey(context, item.getDbKey());
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    dao.insert(item);
                }
            }
        }

        public final void savePosition(Context context, PositionItem item) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(item, "item");
            // The lookup tells a first save from a repeat. A new key is inserted with reserved set
            // to 1. For a key already present, only type "pend" raises reserved on every row of
            // that key, and any other type changes nothing. For example, saving key k twice as
            // "pend" leaves reserved at 2, and a third save as another type keeps it at 2.
            if (getPositionsByKey(context, item.getDbKey()).isEmpty()) {
                // The caller's object is changed in place before it is inserted.
                item.setReserved(1);
                PositionDatabase db = getDatabase(context);
                if (db != null) {
                    PositionDao dao = db.getPositionDao();
                    if (dao != null) {
                        dao.insert(item);
                    }
                }
            } else if (Intrinsics.areEqual(item.getType(), "pend")) {
                PositionDatabase db = getDatabase(context);
                if (db != null) {
                    PositionDao dao = db.getPositionDao();
                    if (dao != null) {
                        dao.incrementReserved(item.getDbKey());
                    }
                }
            }
        }

        public final List<PositionItem> getPositionsByKey(Context context, String dbKey) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(dbKey, "dbKey");
            PositionDatabase db = getDatabase(context);
            List<PositionItem> list;
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    list = dao.findByDbKey(dbKey);
                    if (list != null) {
                        return list;
                    }
                }
            }
            // An empty list, never null, stands both for no matching rows and for an unavailable
            // database.
            list = new ArrayList<>();
            return list;
        }

        public final List<PositionItem> getPositionsByType(Context context, String type, int loadLimit) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(type, "type");
            PositionDatabase db = getDatabase(context);
            List<PositionItem> list;
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    // Returns at most loadLimit rows, with the highest reserved counts first.
                    list = dao.findByType(type, loadLimit);
                    if (list != null) {
                        return list;
                    }
                }
            }
            list = new ArrayList<>();
            return list;
        }

        public final void vacuum(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            PositionDatabase db = getDatabase(context);
            if (db != null) {
                PositionDao dao = db.getPositionDao();
                if (dao != null) {
                    // VACUUM is sent through countRaw, which executes any query. It returns no
                    // rows, so the 0 result is discarded, and SQLite rebuilds the file to reclaim
                    // the space freed by deletes.
                    dao.countRaw(new SimpleSQLiteQuery("VACUUM"));
                }
            }
        }
    }
}
