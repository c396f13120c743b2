/*
 * Jackson model of the positioning server's reply. The top level holds resultCode, message and
 * value. value holds a list of cell entries, each with its own list of Wi-Fi entries, under short
 * JSON keys. getLocation checks for success, then stores the first cell entry and every requested
 * Wi-Fi through update and insertPositionDatabase, and asks Estimate for a position from the
 * database. Any other reply yields an empty "network" Location. Coordinates arrive as untyped
 * values (latAny, lonAny) and are parsed into doubles only while being stored. The InputHandle
 * from the original request supplies database keys, timestamps and serial numbers, so the response
 * is read against it.
 */
package com.samsung.android.samsungnetworklocation.module.positioning;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.samsung.android.samsungnetworklocation.R;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionItem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * NON_NULL keeps null fields out of the JSON that toString writes.
 */
@JsonPropertyOrder({"value", "resultCode", "message"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ParseJson {
   private static final String TAG = "[SNLP]ParseJson";
   // Success requires 0 here and the exact success message together. The constructor default of -1
   // counts as failure.
   @JsonProperty(
      required = true,
      value = "resultCode"
   )
   private int resultCode;
   @JsonProperty(
      required = true,
      value = "message"
   )
   private String message;
   // Serialized under "value". The constructor default holds one empty cell entry, so it is never
   // null before deserialization.
   @JsonProperty(
      required = true,
      value = "value"
   )
   private ParseJson.ResponseValue responseValue;

   // Writing the response into the position database must come before the Estimate calls, because
   // they read from that database. The position method id passed on is read from integer
   // resources.
   @JsonIgnore
   public final Location getLocation(Context context, InputHandle inputHandle) {
      SnlpLogger.instance.debug("[SNLP]ParseJson", "@getLocation");
      Location location;
      // The message is compared exactly, so a different case or wording takes the error branch
      // even when resultCode is 0.
      if (this.resultCode == 0 && Intrinsics.areEqual(this.message, "REQUEST DONE SUCCESSFULLY")) {
         this.responseValue.update(context, inputHandle);
         Estimate.INSTANCE.getDataFromDb(context, true);
         location = Estimate.INSTANCE.getPositionFromDb(context, context.getResources().getInteger(R.integer.SNLP_METHOD_SERVER));
      } else {
         SnlpLogger.instance.error("[SNLP]ParseJson", "Error response, resultCode:" + this.resultCode + ", message:" + this.message);
         // The error Location has provider "network" and no coordinates set. Only the extras key
         // networkLocationType = "none" marks it as having no result.
         location = new Location("network");
         Bundle bundle = new Bundle();
         bundle.putString("networkLocationType", "none");
         location.setExtras(bundle);
      }

      return location;
   }

   // Serializes with a new ObjectMapper on each call. A JsonProcessingException yields an empty
   // string rather than propagating.
   @Override
   @JsonIgnore
   public String toString() {
      String json;
      try {
         json = (new ObjectMapper()).writeValueAsString(this);
      } catch (JsonProcessingException e) {
         json = "";
      }

      return json;
   }

   public final ParseJson.ResponseValue getResponseValue() {
      return this.responseValue;
   }

   public final void setResponseValue(ParseJson.ResponseValue responseValue) {
      this.responseValue = responseValue;
   }

   public final int getResultCode() {
      return this.resultCode;
   }

   public final void setResultCode(int resultCode) {
      this.resultCode = resultCode;
   }

   public final String getMessage() {
      return this.message;
   }

   public final void setMessage(String message) {
      this.message = message;
   }

   // Defaults are non-null: resultCode -1, an empty message and a one-entry ResponseValue.
   public ParseJson() {
      this.responseValue = new ParseJson.ResponseValue();
      this.resultCode = -1;
      this.message = "";
   }

   // Maps a2 to responseType, a4 to the cell list and a5 to serverVersion.
   @JsonPropertyOrder({"a2", "a4", "a5"})
   public static final class ResponseValue {
      @JsonProperty(
         required = true,
         value = "a2"
      )
      private int responseType;
      @JsonProperty(
         required = true,
         value = "a5"
      )
      private String serverVersion;
      @JsonProperty(
         required = true,
         value = "a4"
      )
      private List<ParseJson.ResponseCellDb> responseCellDbs;

      public final List<ParseJson.ResponseCellDb> getResponseCellDbs() {
         return this.responseCellDbs;
      }

      public final void setResponseCellDbs(List<ParseJson.ResponseCellDb> responseCellDbs) {
         this.responseCellDbs = responseCellDbs;
      }

      public final int getResponseType() {
         return this.responseType;
      }

      public final void setResponseType(int responseType) {
         this.responseType = responseType;
      }

      public final String getServerVersion() {
         return this.serverVersion;
      }

      public final void setServerVersion(String serverVersion) {
         this.serverVersion = serverVersion;
      }

      // Only the first cell entry is stored. An empty a4 list makes get(0) throw
      // IndexOutOfBoundsException, and a null list throws NullPointerException.
      public final void update(Context context, InputHandle inputHandle) {
         SnlpLogger.instance.info("[SNLP]ParseJson", "serverVersion:" + this.serverVersion);
         this.responseCellDbs.get(0).insertPositionDatabase(context, inputHandle);
      }

      // The default list holds one default cell entry, so update has an element to read when a4
      // was never set.
      public ResponseValue() {
         this.serverVersion = "";
         this.responseCellDbs = CollectionsKt.listOf(new ParseJson.ResponseCellDb());
      }
   }

   // One cell result with its Wi-Fi results. b6 to b14 map to rat, mcc, mnc, gci, latAny, lonAny,
   // covSize, numDb and the Wi-Fi list.
   @JsonPropertyOrder({"b6", "b7", "b8", "b9", "b10", "b11", "b14", "b12", "b13"})
   public static final class ResponseCellDb {
      @JsonProperty(
         required = true,
         value = "b6"
      )
      private int rat;
      @JsonProperty(
         required = true,
         value = "b7"
      )
      private int mcc;
      @JsonProperty(
         required = true,
         value = "b8"
      )
      private int mnc;
      // Used only to size the trim before insertion, together with the request's Wi-Fi count.
      @JsonProperty(
         required = true,
         value = "b12"
      )
      private int numDb;
      // The response gci only gates whether the cell is stored with coordinates. The database key
      // uses the request's gci.
      @JsonProperty(
         required = true,
         value = "b9"
      )
      private int gci;
      // Not read from JSON. Filled from latAny inside insertPositionDatabase, and likewise lon
      // from lonAny.
      @JsonIgnore
      private double lat;
      @JsonIgnore
      private double lon;
      // Untyped so that a number or a numeric string both parse. The value goes through toString
      // and then Double.parseDouble, which throws NumberFormatException on non-numeric text.
      @JsonProperty(
         required = true,
         value = "b10"
      )
      private Object latAny;
      @JsonProperty(
         required = true,
         value = "b11"
      )
      private Object lonAny;
      @JsonProperty(
         required = true,
         value = "b13"
      )
      private List<ParseJson.ResponseWifiDb> responseWifiDbs;
      @JsonProperty(
         required = true,
         value = "b14"
      )
      private int covSize;

      public final int getRat() {
         return this.rat;
      }

      public final void setRat(int rat) {
         this.rat = rat;
      }

      public final int getMcc() {
         return this.mcc;
      }

      public final void setMcc(int mcc) {
         this.mcc = mcc;
      }

      public final int getMnc() {
         return this.mnc;
      }

      public final void setMnc(int mnc) {
         this.mnc = mnc;
      }

      public final int getGci() {
         return this.gci;
      }

      public final void setGci(int gci) {
         this.gci = gci;
      }

      public final int getNumDb() {
         return this.numDb;
      }

      public final void setNumDb(int numDb) {
         this.numDb = numDb;
      }

      public final double getLat() {
         return this.lat;
      }

      public final void setLat(double lat) {
         this.lat = lat;
      }

      public final double getLon() {
         return this.lon;
      }

      public final void setLon(double lon) {
         this.lon = lon;
      }

      public final int getCovSize() {
         return this.covSize;
      }

      public final void setCovSize(int covSize) {
         this.covSize = covSize;
      }

      public final Object getLatAny() {
         return this.latAny;
      }

      public final void setLatAny(Object latAny) {
         this.latAny = latAny;
      }

      public final Object getLonAny() {
         return this.lonAny;
      }

      public final void setLonAny(Object lonAny) {
         this.lonAny = lonAny;
      }

      public final List<ParseJson.ResponseWifiDb> getResponseWifiDbs() {
         return this.responseWifiDbs;
      }

      public final void setResponseWifiDbs(List<ParseJson.ResponseWifiDb> responseWifiDbs) {
         this.responseWifiDbs = responseWifiDbs;
      }

      // Stores one cell row, trims the table if needed, then stores one row per requested Wi-Fi,
      // and finally vacuums. Every lookup goes through the request's first parameter set and its
      // first cell, so an empty list there throws before anything is written.
      public final void insertPositionDatabase(Context context, InputHandle inputHandle) {
         SnlpLogger.instance.debug("[SNLP]ParseJson", "@insertPositionDatabase");
         PositionItem cellItem = new PositionItem();
         // The MCC range is checked on the request cell, not on the response cell.
         int cellMcc = inputHandle.getRequestParams().get(0).getCells().get(0).getMcc();
         // Only a three-digit MCC is stored as a cell entry
         if (100 <= cellMcc && 1000 > cellMcc) {
            cellItem.setReqSn(inputHandle.getRequestParams().get(0).getReqSn());
            cellItem.setType("cell");
            cellItem.setTimestamp(inputHandle.getTimestamp());
            // The key is fixed-width hex: MCC 4, MNC 4, RAT 2, GCI 8. For example, MCC 450, MNC 5,
            // RAT 3 and GCI 0x1234 give "01c2" "0005" "03" "00001234", which is
            // "01c200050300001234".
            String dbKey = String.format("%04x%04x%02x%08x",
                  inputHandle.getRequestParams().get(0).getCells().get(0).getMcc(),
                  inputHandle.getRequestParams().get(0).getCells().get(0).getMnc(),
                  inputHandle.getRat(),
                  inputHandle.getRequestParams().get(0).getCells().get(0).getGci());
            cellItem.setDbKey(dbKey);
            // If either coordinate is missing, both become 0.0. The validity check then decides
            // whether 0.0, 0.0 counts as a location.
            Object latValue = this.latAny;
            if (latValue != null && this.lonAny != null) {
               this.lat = Double.parseDouble(latValue.toString());
               this.lon = Double.parseDouble(this.lonAny.toString());
            } else {
               this.lat = 0.0D;
               this.lon = 0.0D;
            }

            // A cell counts as white only with a positive response gci and coordinates that
            // Estimate accepts. Otherwise the item keeps its default coordinates and white flag.
            if (this.gci > 0 && Estimate.INSTANCE.checkLocationValidity(this.lat, this.lon)) {
               cellItem.setLat(this.lat);
               cellItem.setLon(this.lon);
               cellItem.setReserved(this.covSize);
               cellItem.setWhiteFlag(true);
            } else {
               SnlpLogger.instance.debug("[SNLP]ParseJson", "Cell is black");
            }

            // The cell row is written whether white or not, so a rejected cell is still recorded
            // under its key.
            PositionDatabase.companion.replacePosition(context, cellItem);
         }

         // Removes the oldest entries when the new ones would exceed the maximum database size
         int overData = inputHandle.getRequestParams().get(0).getNumWifi() + this.numDb - context.getResources().getInteger(R.integer.SNLP_MAX_POSITION_DB_SIZE);
         // For example, 30 requested Wi-Fis and numDb 980 against a maximum of 1000 give overData
         // 10, so the 10 oldest rows are removed. A result of zero or less trims nothing.
         if (overData > 0) {
            SnlpLogger.instance.debug("[SNLP]ParseJson", "overData:" + overData);
            PositionDatabase.companion.trimOldest(context, overData);
         }

         // Every requested Wi-Fi gets a row, keyed by its MAC with colons removed:
         // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
         for (InputHandle.RequestParamsWifi wifi : inputHandle.getRequestParams().get(0).getWifis()) {
            PositionItem wifiItem = new PositionItem();
            wifiItem.setReqSn(inputHandle.getRequestParams().get(0).getReqSn());
            wifiItem.setType("wifi");
            wifiItem.setTimestamp(inputHandle.getTimestamp());
            wifiItem.setDbKey(wifi.getMac().replace(":", ""));

            // Each response entry's coordinates are parsed again for every requested Wi-Fi. The
            // parsed values are written back onto the shared response objects.
            for (ParseJson.ResponseWifiDb wifiDb : this.responseWifiDbs) {
               if (wifiDb.getLatAny() != null && wifiDb.getLonAny() != null) {
                  wifiDb.setLat(Double.parseDouble(wifiDb.getLatAny().toString()));
                  wifiDb.setLon(Double.parseDouble(wifiDb.getLonAny().toString()));
               } else {
                  wifiDb.setLat(0.0D);
                  wifiDb.setLon(0.0D);
               }

               // MACs are compared as exact strings, colons and case included. Each matching entry
               // with valid coordinates writes the row again, so with duplicates the last match
               // wins.
               if (Intrinsics.areEqual(wifi.getMac(), wifiDb.getMac()) && Estimate.INSTANCE.checkLocationValidity(wifiDb.getLat(), wifiDb.getLon())) {
                  wifiItem.setLat(wifiDb.getLat());
                  wifiItem.setLon(wifiDb.getLon());
                  wifiItem.setWhiteFlag(true);
                  PositionDatabase.companion.replacePosition(context, wifiItem);
               }
            }

            // A Wi-Fi with no valid matching response entry is still stored, without coordinates,
            // so it is recorded as seen.
            if (!wifiItem.isWhiteFlag()) {
               PositionDatabase.companion.replacePosition(context, wifiItem);
            }
         }

         // Runs once after all inserts and the trim.
         PositionDatabase.companion.vacuum(context);
      }

      // The default list holds one default Wi-Fi entry with an empty MAC.
      public ResponseCellDb() {
         this.responseWifiDbs = CollectionsKt.listOf(new ParseJson.ResponseWifiDb());
      }
   }

   // One Wi-Fi result. c1 is the MAC, and c2 and c3 are untyped coordinates parsed into lat and
   // lon by the enclosing cell entry.
   @JsonPropertyOrder({"c1", "c2", "c3"})
   public static final class ResponseWifiDb {
      @JsonProperty(
         required = true,
         value = "c1"
      )
      private String mac;
      @JsonIgnore
      private double lat;
      @JsonProperty(
         required = true,
         value = "c2"
      )
      private Object latAny;
      @JsonProperty(
         required = true,
         value = "c3"
      )
      private Object lonAny;
      @JsonIgnore
      private double lon;

      public final double getLat() {
         return this.lat;
      }

      public final void setLat(double lat) {
         this.lat = lat;
      }

      public final Object getLatAny() {
         return this.latAny;
      }

      public final void setLatAny(Object latAny) {
         this.latAny = latAny;
      }

      public final double getLon() {
         return this.lon;
      }

      public final void setLon(double lon) {
         this.lon = lon;
      }

      public final Object getLonAny() {
         return this.lonAny;
      }

      public final void setLonAny(Object lonAny) {
         this.lonAny = lonAny;
      }

      public final String getMac() {
         return this.mac;
      }

      public final void setMac(String mac) {
         this.mac = mac;
      }

      // An empty MAC never equals a real MAC string, so a default entry matches no requested
      // Wi-Fi.
      public ResponseWifiDb() {
         this.mac = "";
      }
   }
}
