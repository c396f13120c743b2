/*
 * Declares the only write on Scan rows: inserting one ScanRecord.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

public interface ScanDao {
   void insert(ScanRecord item);
}
