/*
 * Mutable holder for one Scan row: the columns id, sn, timestamp, ssid, bssid, level, freq and
 * reserved. The string fields start as empty strings, so a new record fits the table's NOT NULL
 * text columns. id and reserved have no setters. A new record therefore carries id 0, which the
 * DAO's nullif turns into an auto-assigned key.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

public final class ScanRecord {
   /**
    * There is no setter, so this stays 0 on records built in code. 0 means "let SQLite assign" on
    * insert.
    */
   private int id;
   private long timestamp;
   private String ssid;
   private String bssid;
   private int level;
   private int freq;
   private int sn;
   private String reserved;

   public final int getId() {
      return this.id;
   }

   public final int getSn() {
      return this.sn;
   }

   public final void setSn(int sn) {
      this.sn = sn;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public final String getSsid() {
      return this.ssid;
   }

   public final void setSsid(String ssid) {
      this.ssid = ssid;
   }

   public final String getBssid() {
      return this.bssid;
   }

   public final void setBssid(String bssid) {
      this.bssid = bssid;
   }

   public final int getLevel() {
      return this.level;
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final int getFreq() {
      return this.freq;
   }

   public final void setFreq(int freq) {
      this.freq = freq;
   }

   public final String getReserved() {
      return this.reserved;
   }

   /**
    * Empty strings, not nulls, so the DAO binds text rather than NULL for these NOT NULL columns.
    */
   public ScanRecord() {
      this.ssid = "";
      this.bssid = "";
      this.reserved = "";
   }
}
