/*
 * Room database for the Scan table, kept as one instance per process. The instance sits in a
 * volatile static field. The static Companion builds it lazily on first use, from the application
 * context and a name read from string resources. Callers write through Companion.insert, which
 * gets or builds the database and then forwards the record to its DAO.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

import android.content.Context;
import android.content.res.Resources;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.samsung.android.samsungnetworklocation.R;

public abstract class ScanDatabase extends RoomDatabase {
   /**
    * The field is volatile so that the unlocked first read in getDatabase sees a fully built
    * database once another thread has published it.
    */
   private static volatile ScanDatabase instance;
   public static final ScanDatabase.Companion companion = new ScanDatabase.Companion();

   public static final ScanDatabase getInstance() {
      return instance;
   }

   public static final void setInstance(ScanDatabase database) {
      instance = database;
   }

   public abstract ScanDao getScanDao();

   /**
    * Only the single static companion object exists, so synchronizing on it serializes database
    * creation across all threads.
    */
   public static final class Companion {
      private Companion() {
      }

      /**
       * The first call builds the database, which may open files, so callers should not make it on
       * a thread that must not block. If the database or DAO is null, the record is dropped
       * without any signal.
       */
      public final void insert(Context context, ScanRecord item) {
         ScanDatabase scanDatabase = this.getDatabase(context);
         if (scanDatabase != null) {
            ScanDao dao = scanDatabase.getScanDao();
            if (dao != null) {
               dao.insert(item);
            }
         }

      }

      // Lazily creates the single database instance (double-checked locking)
      private final ScanDatabase getDatabase(Context context) {
         ScanDatabase database = ScanDatabase.getInstance();
         if (database == null) {
            // The second read inside the lock stops two threads that both saw null from each
            // building a database.
            synchronized (this) {
               database = ScanDatabase.getInstance();
               if (database == null) {
                  database = this.buildDatabase(context);
                  ScanDatabase.setInstance(database);
               }
            }
         }

         return database;
      }

      private final ScanDatabase buildDatabase(Context context) {
         // The application context is taken so that the process-wide instance does not keep the
         // caller's context alive. Resources still come from the passed context.
         Context appContext = context.getApplicationContext();
         Resources resources = context.getResources();
         ScanDatabase database = Room.databaseBuilder(appContext, ScanDatabase.class, resources.getString(R.string.SCAN_DB_NAME)).build();
         return database;
      }
   }
}
