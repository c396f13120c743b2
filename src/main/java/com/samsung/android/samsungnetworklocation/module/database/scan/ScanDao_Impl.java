/*
 * Stores ScanRecord objects as rows of the Scan table. The constructor builds one insertion
 * adapter from the database, holding the SQL and a binder that maps each record field to a
 * statement slot. insert then runs that adapter inside its own transaction.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScanDao_Impl implements ScanDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScanRecord> __insertionAdapterOfScanRecord;

  public ScanDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter turns each call into one compiled INSERT and binds a record's fields into it.
    this.__insertionAdapterOfScanRecord = new EntityInsertionAdapter<ScanRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id. OR
        // IGNORE makes a row that breaks a constraint be skipped without an exception.
        return "INSERT OR IGNORE INTO `Scan` (`id`,`sn`,`timestamp`,`ssid`,`bssid`,`level`,`freq`,`reserved`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScanRecord value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSn());
        stmt.bindLong(3, value.getTimestamp());
        // A null string is bound as SQL NULL. The Scan table declares ssid, bssid and reserved NOT
        // NULL, so under OR IGNORE such a row is skipped rather than stored.
        if (value.getSsid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSsid());
        }
        if (value.getBssid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBssid());
        }
        stmt.bindLong(6, value.getLevel());
        stmt.bindLong(7, value.getFreq());
        if (value.getReserved() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getReserved());
        }
      }
    };
  }

  // If the adapter throws, setTransactionSuccessful is never reached, so endTransaction in the
  // finally block rolls the insert back.
  @Override
  public void insert(ScanRecord item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScanRecord.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
