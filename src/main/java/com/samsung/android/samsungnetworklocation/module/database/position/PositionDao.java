/*
 * Declares the operations on the Position table: inserting rows, looking them up by key or by
 * type, counting them, deleting them by several rules, and raising a per-key counter.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

public interface PositionDao {
    void insert(PositionItem positionItem);

    void incrementReserved(String dbKey);

    List<PositionItem> findByDbKey(String dbKey);

    List<PositionItem> findByType(String type, int limit);

    void deleteByKey(String dbKey);

    void deleteOldest(int limit);

    void deleteOlderThan(long expireTime);

    int countRaw(SupportSQLiteQuery supportSQLiteQuery);

    int countByType(String type);

    int countAll();
}
