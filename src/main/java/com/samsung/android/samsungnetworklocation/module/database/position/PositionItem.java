/*
 * Holds one Position row as a mutable bean. PositionDaoImpl fills it from cursors and binds it
 * into inserts, and PositionDatabase looks rows up and updates them by dbKey and type. The two
 * strings start empty and their setters reject null, so getDbKey and getType never return null. A
 * new item has id 0, which the insert turns into a new auto-assigned id.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

import kotlin.jvm.internal.Intrinsics;

public final class PositionItem {
    // --------------------------------------------------
    // fields
    // --------------------------------------------------
    private int id;
    private double lat;
    private double lon;

    private int reqSn;
    /**
     * savePosition sets this counter to 1 on a first save and the DAO increments it, and
     * findByType sorts by it in descending order.
     */
    private int reserved;
    private long timestamp;
    private boolean whiteFlag;

    private String dbKey = "";

    private String type = "";

    // --------------------------------------------------
    // getter, setters
    // --------------------------------------------------
    public String getDbKey() {
        return dbKey;
    }

    public int getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getReqSn() {
        return reqSn;
    }

    public int getReserved() {
        return reserved;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public boolean isWhiteFlag() {
        return whiteFlag;
    }

    public void setDbKey(String dbKey) {
        Intrinsics.checkParameterIsNotNull(dbKey, "<set-?>");
        this.dbKey = dbKey;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setReqSn(int reqSn) {
        this.reqSn = reqSn;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.type = type;
    }

    public void setWhiteFlag(boolean whiteFlag) {
        this.whiteFlag = whiteFlag;
    }
}
