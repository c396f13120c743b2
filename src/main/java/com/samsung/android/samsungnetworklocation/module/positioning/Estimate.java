/*
 * Estimates a network location on the device from positions stored in the local position database
 * for the scanned cell and Wi-Fi access points. All working data sits in static fields shared
 * through the single INSTANCE. setInputForEstimation loads the scan: first cell, RAT, Wi-Fi MACs
 * and request number. getDataFromDb fills each access point's stored coordinates and the counters,
 * records unknown access points as pending rows, and returns whether a local estimate should go
 * ahead. getPositionFromDb reads what getDataFromDb left, so for each request the calls must run
 * in that order. It drops Wi-Fi samples far from a reference point derived from the cell and a
 * vote grid, weights the rest and takes weighted medians for position and accuracy, falling back
 * to the stored cell position or to (0,0).
 */
package com.samsung.android.samsungnetworklocation.module.positioning;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.samsung.android.samsungnetworklocation.R;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionItem;
import com.samsung.android.samsungnetworklocation.module.positioning.data.Cell;
import com.samsung.android.samsungnetworklocation.module.positioning.data.Wifi;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public final class Estimate {
    private static final String TAG = "[SNLP]Estimate";
    /**
     * Every field is static, so INSTANCE and all callers share one working set.
     */
    public static final Estimate INSTANCE = new Estimate();
    /**
     * Wall-clock time of the last trim of expired rows; 0 means no trim has run yet in this
     * process, which forces one on the first getDataFromDb call.
     */
    private static long dbExpiryCheckTime = 0;

    /**
     * Scanned cell and its looked-up position; this all-zero placeholder is replaced by
     * setInputForEstimation, and getDataFromDb sets lat, lon, coverage size and the white flag
     * when the first stored row for the cell is white.
     */
    private static Cell cell = new Cell(0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0, false);
    /**
     * Access points from the current scan; each carries the white stored coordinates found for its
     * MAC, their count in dupCnt, and a weight order used when weighting them.
     */
    private static ArrayList<Wifi> wifis = new ArrayList<>();
    /**
     * Per-lookup counters, zeroed by resetPosition and filled by getDataFromDb.
     */
    private static int numWhiteWifi = 0;
    private static int numBlackWifi = 0;
    private static int numNewWifi = 0;
    /**
     * Fresh counts every row returned for the scanned MACs, white or not; White counts only white
     * rows, which equals the coordinates held across all wifis and sizes the arrays in
     * getPositionFromDb.
     */
    private static int numWifiPositionDataFresh = 0;
    private static int numWifiPositionDataWhite = 0;
    /**
     * Request serial number from the latest input, written into pending rows and log lines.
     */
    private static int reqSn = 0;

    private Estimate() {}

    /**
     * Returns an accuracy radius in metres for an estimate at (refLat, refLon) built from
     * numValidWifi weighted samples. With fewer than three samples it uses the distance to the
     * cell's reference point; otherwise it takes a weighted percentile of each sample's distance
     * from the estimate. Each tier clamps to its own resource-defined range.
     */
    private double getAccuracy(Context context, int numValidWifi, double lat[], double lon[], double prob[], double refLat, double refLon)
    {
        /* startAccuracy */
        double distErr[] = new double[numValidWifi];
        for (int i = 0; i < numValidWifi; i++) {
            distErr[i] = 0.0;
        }

        // The cell's reference point is set by getRefPositionForOutlierDecision when the cell is
        // white, and getPositionFromDb runs that before calling here.
        if (numValidWifi < 3) {
            if (cell.getWhiteFlag()) {
                double newDist = getDistance(refLat, refLon, cell.getRefLat(), cell.getRefLon());
                // A -1 from getDistance (a point at exactly 0,0) is lifted to the level-1 minimum
                // by this clamp.
                newDist = Math.max(newDist, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV1_MIN));
                newDist = Math.min(newDist, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV1_MAX));
                return newDist;
            } else {
                // No white cell and under three samples: a fixed 500 is returned without clamping.
                return 500;
            }
        }

        for (int i = 0; i < numValidWifi; i++) {
            distErr[i] = getDistance(refLat, refLon, lat[i], lon[i]);
        }

        double wmValue = 1.0;
        double distAcc = 1.0;
        // Below the LV2 match threshold the target 1.0 makes getWeightedMedian return the largest
        // distance of any sample; the higher tiers use the 67th weighted percentile instead.
        if (numValidWifi < context.getResources().getInteger(R.integer.SNLP_ACC_MATCH_TH_LV2)) {
            wmValue = 1.0;
            wmValue = getWeightedMedian(distErr, prob, numValidWifi, wmValue);
            distAcc = Math.max(wmValue, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV2_MIN));
            distAcc = Math.min(distAcc, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV2_MAX));
        } else if (numValidWifi < context.getResources().getInteger(R.integer.SNLP_ACC_MATCH_TH_LV3)) {
            wmValue = 0.67;
            wmValue = getWeightedMedian(distErr, prob, numValidWifi, wmValue);
            distAcc = Math.max(wmValue, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV3_MIN));
            distAcc = Math.min(distAcc, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV3_MAX));
        } else {
            wmValue = 0.67;
            wmValue = getWeightedMedian(distErr, prob, numValidWifi, wmValue);
            distAcc = Math.max(wmValue, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV4_MIN));
            distAcc = Math.min(distAcc, context.getResources().getInteger(R.integer.SNLP_ACCURACY_WIFI_LV4_MAX));
        }

        return distAcc;
    }

    // Calculate the Distance between 2 latitude/longtitude
    private double getDistance(double pointALat, double pointALon, double pointBLat, double pointBLon)
    {
        // check the last reference location
        if ((pointALat == 0.0) && (pointALon == 0.0)) {
            // Exactly (0,0) marks an unset point; -1 signals that no distance was computed.
            return -1.0;
        }

        // check the last reference location
        if ((pointBLat == 0.0) && (pointBLon == 0.0)) {
            return -1.0;
        }

        double diffLatToMeter = 111000.0;
        double diffLonToMeterMul = 0.0;
        double diffLonToMeterSub = 0.0;

        // Below 60 degrees, southern latitudes included, the scale shrinks with the square of
        // latitude: at 37 it is 111195.08 - 16*1369 = 89291.08 m per degree. From 60 up it falls
        // by 1800 m per degree from 53908.439.
        if (pointALat < 60) {
            diffLonToMeterMul = -16 * Math.pow(Math.abs(pointALat), 2);
            diffLonToMeterSub = 111195.08;
        } else {
            diffLonToMeterMul = -30 * 60 * Math.abs(pointALat - 60);
            diffLonToMeterSub = 53908.439;
        }

        double distanceLat = (pointBLat - pointALat) * diffLatToMeter;
        double distanceLon = (pointBLon - pointALon) * (diffLonToMeterMul + diffLonToMeterSub);

        double distance = Math.sqrt(Math.pow(distanceLat, 2) + Math.pow(distanceLon, 2));

        return distance;
    }

    /**
     * Sets the cell's reference point for rejecting outlying Wi-Fi samples and returns whether one
     * exists; false (no white cell) turns the outlier filter off in getPositionFromDb. The point
     * starts at the cell position and, when white Wi-Fi samples exist, moves toward the densest
     * area of a 7 by 7 grid of 0.02-degree squares centred on the cell.
     */
    private boolean getRefPositionForOutlierDecision()
    {
        SnlpLogger.instance.debug(TAG, "@getRefPositionForOutlierDecision");

        if (!cell.getWhiteFlag()) {
            SnlpLogger.instance.debug(TAG, "no white cell for REF");
            return false;
        }

        cell.setRefLat(cell.getLat());
        cell.setRefLon(cell.getLon());

        if (numWifiPositionDataWhite > 0) {
            // 2d array of 7 x 7

            int cnt_sample[] = new int[7 * 7];

            //initialize the number of sample
            for (int i = 0; i < 49; i++) {
                cnt_sample[i] = 0;
            }

            // Every square ends up at the same baseline, numWifiPositionDataWhite, so only the
            // votes below decide which squares hold the maximum.
            for (int i = 0; i < 49; i++) {
                cnt_sample[i] = numWifiPositionDataWhite;
            }

            // count the number of samples
            for (Wifi wifi : wifis) {
                int dupCnt = wifi.getDupCnt();
                for (int i = 0; i < dupCnt; i++) {
                    // Grid offset from the cell in 0.02-degree steps; the int cast truncates
                    // toward zero, so offsets from -0.0199 to +0.0199 all land in square 0.
                    int diffLatIdx = (int) (((wifi.getLat().get(i)) - cell.getLat()) / 0.02);
                    int diffLonIdx = (int) (((wifi.getLon().get(i)) - cell.getLon()) / 0.02);

                    // Samples up to four squares away still vote, since their 3 by 3 neighbourhood
                    // can reach the grid edge; farther ones are only logged.
                    if ((diffLatIdx >= -4) && (diffLonIdx >= -4) && (diffLatIdx <= 4) && (diffLonIdx <= 4)) {
                        for (int k = -1; k <= 1; k++) {
                            if ((diffLatIdx + k >= -3) && (diffLatIdx + k <= 3)) {
                                for (int l = -1; l <= 1; l++) {
                                    if ((diffLonIdx + l >= -3) && (diffLonIdx + l <= 3)) {
                                        // Each sample adds one to its own square and its eight
                                        // neighbours, clipped to -3..3, then shifted by 3 into a
                                        // row-major index 0..48.
                                        int index = ((diffLatIdx + k + 3) * 7) + (diffLonIdx + l + 3);
                                        cnt_sample[index]++;
                                    }
                                }
                            }
                        }
                    } else {
                        SnlpLogger.instance.debug(TAG, wifi.getMac() + " diffLatIdx:" + diffLatIdx + " diffLonIdx:" + diffLonIdx);
                    }
                }
            }

            // search the maximum value of number samples location
            int maxValueRowIdx = 0;
            int maxValueColIdx = 0;
            int maxValueRow = 0;
            int maxValueCol = 0;

            int row[] = new int[7];
            for (int i = 0; i < 7; i++) {
                row[i] = 0;
            }

            int col[] = new int[7];
            for (int i = 0; i < 7; i++) {
                col[i] = 0;
            }

            // Latitude rows and longitude columns are each scored by their highest square, so the
            // chosen latitude and longitude come from two separate peaks rather than one joint
            // square.
            for (int ii = 0; ii < 7; ii++) {
                for (int jj = 0; jj < 7; jj++) {
                    if (row[ii] < cnt_sample[ii * 7 + jj]) {
                        row[ii] = cnt_sample[ii * 7 + jj];
                    }
                    if (col[ii] < cnt_sample[jj * 7 + ii]) {
                        col[ii] = cnt_sample[jj * 7 + ii];
                    }
                }

                if (maxValueRow < row[ii]) {
                    maxValueRow = row[ii];
                }
                if (maxValueCol < col[ii]) {
                    maxValueCol = col[ii];
                }
            }

            // The first and last rows (and columns) reaching the maximum are averaged below, so a
            // run of tied rows settles at its middle.
            for (int ii = 0; ii < 7; ii++) {
                if (maxValueRow == row[ii]) {
                    maxValueRowIdx = ii;
                    break;
                }
            }

            for (int ii = 0; ii < 7; ii++) {
                if (maxValueCol == col[ii]) {
                    maxValueColIdx = ii;
                    break;
                }
            }

            int maxValueRowIdx2 = 0;
            int maxValueColIdx2 = 0;

            for (int ii = 6; ii >= 0; ii--) {
                if (maxValueRow == row[ii]) {
                    maxValueRowIdx2 = ii;
                    break;
                }
            }

            for (int ii = 6; ii >= 0; ii--) {
                if (maxValueCol == col[ii]) {
                    maxValueColIdx2 = ii;
                    break;
                }
            }

            double sumRowIdx = 3;
            double sumColIdx = 3;

            // E.g. all samples at latitude index 2 and longitude index 0 raise rows 4..6 and
            // columns 2..4 equally; rows give (4+6)/2-3 = 2 and columns (2+4)/2-3 = 0, so the
            // reference moves +0.04 degrees in latitude.
            sumRowIdx = (((double) maxValueRowIdx + (double) maxValueRowIdx2) / 2.0 - 3.0);
            sumColIdx = (((double) maxValueColIdx + (double) maxValueColIdx2) / 2.0 - 3.0);

            double refLat = cell.getRefLat();
            double refLon = cell.getRefLon();

            refLat = refLat + (0.02 * sumRowIdx);
            refLon = refLon + (0.02 * sumColIdx);

            cell.setRefLat(refLat);
            cell.setRefLon(refLon);
        }

        SnlpLogger.instance.secureError(TAG, "REF:(" + cell.getRefLat() + ", " + cell.getRefLon() + "), " + "CELL:(" + cell.getLat() + ", " + cell.getLon() + ", " + cell.getCovSize() + ")");

        return true;

    }

    /**
     * Returns the value at which cumulative weight, taken in ascending order of value, first
     * reaches target_wm; 1.0 and 0.0 short-cut to the largest and smallest value. It works on
     * copies so callers' arrays keep their order, and sorts only the first size entries because
     * callers pass arrays longer than the valid count.
     */
    private double getWeightedMedian(double values[], double weight[], int size, double target_wm)
    {
        double result = 0;
        double temp_value = 0;
        double temp_weight = 0;

        // An empty set yields 0, and a single value is returned whatever the target.
        if (size == 0) {
            SnlpLogger.instance.error(TAG, "size:"+size);
            return 0;
        } else if (size == 1) {
            return values[0];
        }

        double value[] = java.util.Arrays.copyOf(values, values.length);
        double valueW[] = java.util.Arrays.copyOf(weight, weight.length);

        // Selection sort by value, moving each weight with its value so the pairs stay matched.
        for (int i = 0; i < size; i++) {
            temp_value = value[i];
            temp_weight = valueW[i];
            int position_idx = i;

            for (int j = i + 1; j < size; j++) {
                if (value[j] < temp_value) {
                    temp_value = value[j];
                    temp_weight = valueW[j];
                    position_idx = j;
                }
            }
            value[position_idx] = value[i];
            valueW[position_idx] = valueW[i];

            value[i] = temp_value;
            valueW[i] = temp_weight;
        }

        if (target_wm == 1.0) {
            result = value[size - 1];
        } else if (target_wm == 0.0) {
            result = value[0];
        } else {
            // E.g. values 30,10,20 with weights 0.2,0.5,0.3 sort to 10,20,30 with 0.5,0.3,0.2;
            // target 0.5 is met by the first weight and gives 10, while target 0.67 needs 0.5+0.3
            // = 0.8 and gives 20.
            if (valueW[0] < target_wm) {
                temp_weight = valueW[0];

                for (int i = 1; i < size; i++) {
                    temp_weight = temp_weight + valueW[i];
                    if (temp_weight >= target_wm) {
                        result = value[i];
                        break;
                    }
                }
            } else {
                result = value[0];
            }
        }

        return result;
    }

    /**
     * Clears the results of a previous lookup: cell coordinates and coverage go to the INVALID_*
     * resource values, each wifi loses its samples, count and weight order, and all counters go to
     * zero; scan identifiers and white flags are not touched here.
     */
    private void resetPosition(Context context)
    {
        cell.setLat(context.getResources().getInteger(R.integer.INVALID_LOCATION));
        cell.setLon(context.getResources().getInteger(R.integer.INVALID_LOCATION));
        cell.setRefLat(context.getResources().getInteger(R.integer.INVALID_LOCATION));
        cell.setRefLon(context.getResources().getInteger(R.integer.INVALID_LOCATION));
        cell.setCovSize(context.getResources().getInteger(R.integer.INVALID_ACCURACY));
        for (Wifi wifi : wifis) {
            wifi.setWeightOrder(0);
            wifi.setDupCnt(0);
            wifi.getLat().clear();
            wifi.getLon().clear();
        }
        numWhiteWifi = 0;
        numBlackWifi = 0;
        numNewWifi = 0;
        numWifiPositionDataFresh = 0;
        numWifiPositionDataWhite = 0;
    }

    /**
     * Grades each white access point with more than one stored sample: order 1 when its samples
     * lie within 0.002 degrees in both latitude and longitude, order 2 when wider; others keep the
     * 0 from resetPosition. Samples are later weighted 1/dupCnt^order, so with 3 samples a tight
     * cluster gives 1/3 each, a spread one 1/9 each, and order 0 gives 1.
     */
    private void setWeightOrder() {
        for(Wifi wifi : wifis) {
            if (wifi.getWhiteFlag()) {
                if (wifi.getDupCnt() > 1) {
                    double latLatMax = wifi.getLat().isEmpty() ? 0. : Collections.max(wifi.getLat());
                    double latLatMin = wifi.getLat().isEmpty() ? 0. : Collections.min(wifi.getLat());
                    double lonLonMax = wifi.getLon().isEmpty() ? 0. : Collections.max(wifi.getLon());
                    double lonLonMin = wifi.getLon().isEmpty() ? 0. : Collections.min(wifi.getLon());
                    if ((latLatMax - latLatMin < 0.002) && (lonLonMax - lonLonMin < 0.002)) {
                        wifi.setWeightOrder(1);
                    } else {
                        wifi.setWeightOrder(2);
                    }
                }
            }
        }
    }

    // check the lat and lon is valid
    public boolean checkLocationValidity(double lat, double lon){
        if(lat == 0.0 && lon == 0.0){
            return false;
        } else if (lat > 90 || lat < -90) {
            return false;
        } else if (lon > 180 || lon < -180) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lists scanned access points whose white flag is off, which after getDataFromDb includes
     * those with no stored rows; the list is new but holds the same Wifi objects as wifis.
     */
    public List<Wifi> getBlackWifiList()
    {
        ArrayList<Wifi> blackList = new ArrayList<>();
        for (Wifi wifi : wifis) {
            if (!wifi.getWhiteFlag()) {
                blackList.add(wifi);
            }
        }
        return blackList;
    }

    // 데이터 저장 & 불러오기
    public boolean getDataFromDb(Context context, boolean bgScan)
    {
        long currentTimeMillis = System.currentTimeMillis();
        // SNLP_DB_VALID_TIME is in seconds; the long literal makes the product long, so it cannot
        // overflow int.
        long validTime = context.getResources().getInteger(R.integer.SNLP_DB_VALID_TIME) * 1000L;

        /* reset position */
        resetPosition(context);

        /* print inputs */
        SnlpLogger.instance.info(TAG, "isConnected:" + bgScan + ", cellScan:" + (cell.getGci() > 0) + ", " + "wifis:" + wifis.size());

        /* trim expired position data */
        if (dbExpiryCheckTime == 0 || (dbExpiryCheckTime + validTime) < currentTimeMillis) {
            SnlpLogger.instance.debug(TAG, "dbExpiryCheckTime:" + dbExpiryCheckTime + ", dbExpiryTime:" + (currentTimeMillis - validTime));
            PositionDatabase.companion.trimOlderThan(context, currentTimeMillis - validTime);
            dbExpiryCheckTime = currentTimeMillis;
        }

        /* check white cell from DB */
        // The key is mcc (4 hex digits), mnc (4), rat (2) and gci (8), 18 characters in all; e.g.
        // mcc 450 becomes "01c2".
        String format = String.format("%04x%04x%02x%08x", Integer.valueOf(cell.getMcc()), Integer.valueOf(cell.getMnc()), Integer.valueOf(cell.getRat()), Integer.valueOf(cell.getGci()));
        List<PositionItem> cellPositionList = PositionDatabase.companion.getPositionsByKey(context, format);
        int numCellPositionData = cellPositionList.size();

        // Only the first returned row is examined; its reserved field supplies the cell's coverage
        // size.
        if (!cellPositionList.isEmpty()) {
            if (cellPositionList.get(0).isWhiteFlag()) {
                cell.setLat(cellPositionList.get(0).getLat());
                cell.setLon(cellPositionList.get(0).getLon());
                cell.setCovSize(cellPositionList.get(0).getReserved());
                cell.setWhiteFlag(true);

                SnlpLogger.instance.debug(TAG, "[" + bgScan + "] cell is white");
            }
        } else {
            SnlpLogger.instance.debug(TAG, "[" + bgScan + "] cellFreshList is empty");
        }

        ArrayList<Wifi> pendList = new ArrayList<>();
        for (Wifi wifi : wifis) {
            /* check white wifi from DB */
            List<PositionItem> wifiPositionList = PositionDatabase.companion.getPositionsByKey(context, wifi.getMac().replace(":", ""));
            numWifiPositionDataFresh += wifiPositionList.size();
            if(wifiPositionList.isEmpty()) {
                pendList.add(wifi);
                numNewWifi += 1;
            } else if(wifi.getWhiteFlag()) {
                numWhiteWifi += 1;
            } else {
                numBlackWifi += 1;
            }

            // White rows add a coordinate and raise dupCnt; each non-white row typed pend queues
            // the access point again, so pendList can hold it more than once.
            for(PositionItem item : wifiPositionList) {
                if(item.isWhiteFlag()) {
                    wifi.getLat().add(item.getLat());
                    wifi.getLon().add(item.getLon());
                    wifi.setDupCnt(wifi.getDupCnt() + 1);
                    wifi.setWhiteFlag(true);
                    numWifiPositionDataWhite += 1;
                }
                else if ("pend".equals(item.getType())) {
                    pendList.add(wifi);
                }
            }
        }

        boolean connected = NetworkHandle.INSTANCE.isWifiConnected(context);

        // Counted before this call writes any new pending rows.
        int pendCnt = PositionDatabase.companion.getCountByType(context, "pend");

        SnlpLogger.instance.warn(TAG, "["+bgScan+"]"+" cellWhite:"+ cell.getWhiteFlag() +" wifiConn:"+connected+" T:"+wifis.size() + " W:"+numWhiteWifi+" B:"+numBlackWifi+" N:"+numNewWifi+" P:"+pendCnt);

        boolean result = false;

        // Checks run in order and the first match decides. In the threshold check, 10 scanned
        // access points at a rate of 0.5 give a cut of (int)5.0 = 5, so 4 fresh rows fail only if
        // the white count is also below SNLP_DB_MATCHING_TH_NUM.
        if(bgScan) {
            result = true;
        } else if (cell.getGci() > 0 && numCellPositionData == 0) {
            result = false;
            SnlpLogger.instance.debug(TAG, "[F] no fresh cell");
        } else if (numWifiPositionDataFresh == 0 && !wifis.isEmpty()) {
            result = false;
            SnlpLogger.instance.debug(TAG, "[F] no fresh wifi");
        } else if (numWifiPositionDataFresh < (int)(wifis.size() * Double.parseDouble(context.getResources().getString(R.string.SNLP_DB_MATCHING_TH_RATE))) &&
                numWifiPositionDataWhite < context.getResources().getInteger(R.integer.SNLP_DB_MATCHING_TH_NUM)) {
            result = false;
            SnlpLogger.instance.debug(TAG, "[F] wifi FD[" + numWifiPositionDataFresh + "] and WD[" + numWifiPositionDataWhite + "] less than threshold["+ (int)(wifis.size() * Double.parseDouble(context.getResources().getString(R.string.SNLP_DB_MATCHING_TH_RATE))) +"][" + context.getResources().getInteger(R.integer.SNLP_DB_MATCHING_TH_NUM) + "]");
        } else if(numWifiPositionDataWhite == 0 && numNewWifi > 0) {
            result = false;
            SnlpLogger.instance.debug(TAG, "[F] no white wifi and updated new wifi");
        } else if(numWifiPositionDataWhite < context.getResources().getInteger(R.integer.SNLP_DB_MATCHING_TH_NUM) && numNewWifi > 0 && connected) {
            result = false;
            SnlpLogger.instance.debug(TAG, "[F] wifi is connected and using new wifi to increase performance");
        } else if(!connected || pendCnt <= context.getResources().getInteger(R.integer.SNLP_PEND_DATA_REQ_TH)) {
            result = true;

            SnlpLogger.instance.debug(TAG, "[T] wifi FD:" + numWifiPositionDataFresh + ", WD:" + numWifiPositionDataWhite + ", db_matching_th:" + (int)(wifis.size() * Double.parseDouble(context.getResources().getString(R.string.SNLP_DB_MATCHING_TH_RATE))));

            SnlpLogger.instance.debug(TAG, "Update PendDb, wifiNewOrPends:" + pendList.size() + ", numNewWifi:" + numNewWifi);

            if (pendList.size() > 0) {
                // Room is made before inserting: rows beyond SNLP_MAX_POSITION_DB_SIZE after
                // adding numNewWifi are trimmed from the oldest, e.g. 995 rows, 8 new and a
                // maximum of 1000 trims 3.
                int overData = PositionDatabase.companion.getCount(context) + numNewWifi - context.getResources().getInteger(R.integer.SNLP_MAX_POSITION_DB_SIZE);

                if (overData > 0) {
                    SnlpLogger.instance.debug(TAG, "overData:" + overData);
                    PositionDatabase.companion.trimOldest(context, overData);
                }

                for (Iterator<Wifi> it = pendList.iterator(); it.hasNext(); ) {
                    Wifi pendWifi = it.next();
                    // Each pending row is non-white and tagged with the current reqSn and this
                    // call's timestamp.
                    PositionItem item = new PositionItem();
                    item.setReqSn(reqSn);
                    item.setType("pend");
                    item.setTimestamp(currentTimeMillis);
                    item.setDbKey(pendWifi.getMac().replace(":", ""));
                    item.setWhiteFlag(false);
                    PositionDatabase.companion.savePosition(context, item);
                }
            }

            SnlpLogger.instance.debug(TAG, "positionDatabaseSize:" + PositionDatabase.companion.getCount(context));
            PositionDatabase.companion.vacuum(context);

        } else {
            result = false;

            SnlpLogger.instance.debug(TAG, "[F] wifi is connected and enough pend data");
        }

        return result;
    }

    /**
     * Builds a network-provider Location from the state getDataFromDb left; method only picks the
     * SERVER or LOCAL label in the log.
     */
    public Location getPositionFromDb(Context context, int method)
    {
        SnlpLogger.instance.info(TAG, "@getPositionFromDb, method:" + method + ", cell:" + cell.getWhiteFlag() + ", wifi:" + (numWifiPositionDataWhite > 0));

        Location location = new Location(LocationManager.NETWORK_PROVIDER);

        // Sized by the number of white samples, the most that can pass the outlier filter;
        // numValidWifi counts the entries actually filled.
        double temp_lat_array[] = new double[numWifiPositionDataWhite];
        for (int i = 0; i < numWifiPositionDataWhite; i++) {
            temp_lat_array[i] = 0.0;
        }

        double temp_lon_array[] = new double[numWifiPositionDataWhite];
        for (int i = 0; i < numWifiPositionDataWhite; i++) {
            temp_lon_array[i] = 0.0;
        }

        double prob_array[] = new double[numWifiPositionDataWhite];
        for (int i = 0; i < numWifiPositionDataWhite; i++) {
            prob_array[i] = 0.0;
        }

        double accuracy = 0;
        int numValidWifi = 0;
        Bundle extras = new Bundle();

        if (numWifiPositionDataWhite > 0) {
            // Weight orders must be set before samples are weighted below, and the reference point
            // before the filter and before getAccuracy reads it.
            setWeightOrder();

            boolean refCheck = getRefPositionForOutlierDecision();

            int wifiIdx = 0;
            double sumProb = 0.0;
            for(Wifi wifi : wifis) {
                if(wifi.getWhiteFlag()) {
                    int dupCnt = wifi.getDupCnt();
                    for (int j= 0; j < dupCnt; j++) {
                        // With a reference point, a sample is skipped when its latitude or
                        // longitude differs from it by more than SNLP_REF_RADIUS_TH degrees, a
                        // square window rather than a circle.
                        if(refCheck &&
                                (Math.abs((wifi.getLat()).get(j) - cell.getRefLat()) > Double.parseDouble(context.getResources().getString(R.string.SNLP_REF_RADIUS_TH)) ||
                                        Math.abs((wifi.getLon()).get(j) - cell.getRefLon()) > Double.parseDouble(context.getResources().getString(R.string.SNLP_REF_RADIUS_TH)))) {
                            SnlpLogger.instance.secureError(TAG, "[" + wifiIdx + "] " + wifi.getMac() + " (" + wifi.getLat().get(j) + " "
                                    + wifi.getLon().get(j) + ") is not used");
                            continue;
                        } else {
                            temp_lat_array[numValidWifi] = wifi.getLat().get(j);
                            temp_lon_array[numValidWifi] = wifi.getLon().get(j);
                            try {
                                prob_array[numValidWifi] = 1.0 / Math.pow(wifi.getDupCnt(), wifi.getWeightOrder());
                            } catch (Exception e) {
                                e.printStackTrace();
                                prob_array[numValidWifi] = 0.0;
                            }
                            sumProb += prob_array[numValidWifi];
                            numValidWifi++;
                        }
                    }
                }
                wifiIdx++;
            }

            // Weights are scaled to sum to 1 so the targets 0.5 and 0.67 in getWeightedMedian are
            // fractions of the total; with a zero sum they stay unscaled.
            if(sumProb <= 0 || numValidWifi == 0) {
                SnlpLogger.instance.error(TAG, "Invalid, numWifiDbInUse:"+numValidWifi+", weightSum: "+String.format("%.3f", sumProb));
            }
            else {
                for (int i = 0; i < numValidWifi; i++) {
                    prob_array[i] = prob_array[i] / sumProb;
                }
            }
        }

        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        SnlpLogger.instance.warn(TAG, "time:" + location.getTime() +", elapsedRealtimeNanos:"+location.getElapsedRealtimeNanos());

        String source = "[LOST]";

        if (numValidWifi > 0) {
            /* get accuracy from DB */
            location.setLatitude(getWeightedMedian(temp_lat_array, prob_array, numValidWifi, 0.5));
            location.setLongitude(getWeightedMedian(temp_lon_array, prob_array, numValidWifi, 0.5));
            accuracy = getAccuracy(context, numValidWifi, temp_lat_array, temp_lon_array, prob_array,
                    location.getLatitude(), location.getLongitude());
            extras.putString("networkLocationType", "wifi");
            location.setExtras(extras);
            location.setAccuracy((float) accuracy);

            // The cell affects a Wi-Fi estimate only through the outlier filter and the
            // under-three-samples accuracy.
            if (cell.getWhiteFlag()) {
                source = "[HYBRID]";
            } else {
                source = "[WIFI]";
            }

        } else {
            if (cell.getWhiteFlag()) {
                location.setLatitude(cell.getLat());
                location.setLongitude(cell.getLon());
                // The stored coverage is used when nonzero and no larger than SNLP_ACCURACY_CELL,
                // otherwise that resource value itself.
                location.setAccuracy(
                        (cell.getCovSize() != 0) && (cell.getCovSize() <= context.getResources().getInteger(R.integer.SNLP_ACCURACY_CELL))
                                ? cell.getCovSize() : context.getResources().getInteger(R.integer.SNLP_ACCURACY_CELL)
                );
                extras.putString("networkLocationType", "cell");
                location.setExtras(extras);

                source = "[CELL]";
            } else {
                // Neither source is available: (0,0) with accuracy 10000 and type none.
                location.setLatitude(0.0);
                location.setLongitude(0.0);
                location.setAccuracy(10000);
                extras.putString("networkLocationType", "none");
                location.setExtras(extras);
            }
        }

        // The raw offset excludes daylight saving and is split into hours and leftover minutes for
        // a ±HHMM tag: +5:30 gives 330 minutes, then 5 and 30, so +0530; -3:30 gives -3 and -30,
        // and |-300-30| = 330, so -0330.
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset() / 1000 /60;
        int tempValue = offset;
        offset = offset /60;
        tempValue = tempValue % 60;

        // the sign follows the whole offset in minutes
        SnlpLogger.instance.secureError(TAG, "reqSn[" + reqSn + "] "
                + "lat[" + String.format("%.5f", location.getLatitude()) + "] "
                + "lon[" + String.format("%.5f", location.getLongitude()) + "] "
                + "acc[" + String.format("%.5f", location.getAccuracy()) + "] "
                + "method"
                + ((method == context.getResources().getInteger(R.integer.SNLP_METHOD_SERVER) ? "[SERVER]" : "[LOCAL]"))
                + ' '
                + "source"
                + source + ' '
                + "updated_time[" + location.getTime() + "]["
                + String.format("%s%04d", (offset < 0 || tempValue < 0) ? "-" : "+", (Math.abs(offset*100 + tempValue))) + ']');

        SnlpLogger.instance.warn(TAG, "SNLP updated, reqSn:" + reqSn + ", wifiDBData:"+"F"+numWifiPositionDataFresh+"/"+"W"+numWifiPositionDataWhite+"/"+"U"+numValidWifi);

        return location;
    }

    /**
     * Replaces the shared input: the cell comes from the first cell of the first scan with the
     * request's RAT and its other fields zero and false, and wifis is refilled with one entry per
     * scanned MAC with empty coordinate lists. The first scan and its first cell must exist, or
     * get(0) throws.
     */
    public void setInputForEstimation(InputHandle inputHandle)
    {
        SnlpLogger.instance.debug(TAG, "@setInputForEstimation");

        cell = new Cell(
            inputHandle.getScanParams().get(0).getCells().get(0).getMcc(),
            inputHandle.getScanParams().get(0).getCells().get(0).getMnc(),
            inputHandle.getRat(),
            inputHandle.getScanParams().get(0).getCells().get(0).getGci(),
            0.0,
            0.0,
            0,
            0,
            0,
            false
        );

        wifis.clear();
        for(InputHandle.RequestParamsWifi wifi : inputHandle.getScanParams().get(0).getWifis()) {
            wifis.add(new Wifi(
                wifi.getMac(),
                    0,
                    0,
                    new ArrayList<Double>(),
                    new ArrayList<Double>(),
                    false
            ));
        }

        SnlpLogger.instance.debug(TAG, cell + ", wifis:" + wifis.size() + "(" + inputHandle.getScanParams().get(0).getWifiDebugs().size() + ")");

        // The request number also comes from the first scan.
        reqSn = inputHandle.getScanParams().get(0).getReqSn();
    }
}
