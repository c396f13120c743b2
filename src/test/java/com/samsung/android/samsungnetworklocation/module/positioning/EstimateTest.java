/*
 * Tests the local estimator: decide loads a scan into an InputHandle and runs getDataFromDb, which
 * answers whether the stored rows are enough to skip the server. assertLocation then reads the
 * estimate from getPositionFromDb. Rows are written straight into the position database. The cell
 * row sits under CELL, and its reserved field carries the coverage size. Each wifi row sits under
 * key(g, i), and the group number g keeps the scans of one test apart. The tests pin down the
 * decision thresholds, how reserved and reqSn change on pending rows, the cell and none fallbacks,
 * and how the estimate's accuracy depends on the spread of the wifi points.
 */
package com.samsung.android.samsungnetworklocation.module.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;

import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionItem;
import com.samsung.android.samsungnetworklocation.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EstimateTest {
    private static final PositionDatabase.PositionDatabaseCompanion DB = PositionDatabase.companion;
    /**
     * Formats mcc 450, mnc 5, type 1 and cell id 1 as 01c2, 0005, 01 and 00000001, which is the
     * key decide's cell gets when ci is 1.
     */
    private static final String CELL = String.format("%04x%04x%02x%08x", 450, 5, 1, 1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        Start.installKeystore();
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void whiteWifisGiveWeightedMedianPosition() throws Exception {
        cell(true, 37.0, 127.0, 800);
        // Sorted, the latitudes give 37.000, 37.001, 37.010 and the longitudes 127.000, 127.001,
        // 127.004, so the medians are 37.001 and 127.001.
        double[][] points = {{37.000, 127.000}, {37.001, 127.004}, {37.010, 127.001}};
        assertTrue(decide(false, 1, 1, points(1, points)));
        // The median, not the mean; 3 points: the largest distance (999 m) capped at LV2_MAX 300.
        assertLocation(37.001, 127.001, 300, "wifi");
    }

    @Test
    public void decisionRulesWithoutWifiConnection() throws Exception {
        // A white cell row older than SNLP_DB_VALID_TIME is trimmed by the first call.
        store(String.format("%04x%04x%02x%08x", 450, 5, 1, 9), "cell", true, 37.0, 127.0, 800, 31L * 86_400_000L);
        List<ScanResult> whites = stored(2, 3, 0, 0);
        // The row under ci 9 is gone after this call, which is why later calls that use ci 9's
        // scan are never made.
        assertFalse(decide(false, 1, 9, whites));
        assertTrue(decide(true, 1, 3, stored(3, 0, 0, 2)));       // bgScan first, even with no cell row
        assertFalse(decide(false, 1, 3, whites));                 // no cell row
        cell(false, 0, 0, 0);
        assertTrue(decide(false, 1, 1, new ArrayList<>()));       // no wifis at all
        assertFalse(decide(false, 1, 1, stored(4, 0, 0, 2)));     // wifis but none stored
        assertFalse(decide(false, 1, 1, stored(5, 1, 0, 3)));     // fresh 1 < (int)(4*0.5), white 1 < 3
        assertTrue(decide(false, 1, 1, stored(6, 3, 0, 5)));      // fresh 3 < 4 but white 3 >= 3
        assertFalse(decide(false, 1, 1, stored(7, 0, 1, 1)));     // no white wifi and a new one
        // Pending rows stay from earlier calls in this test; five exist just before the last case.
        assertEquals(5, (int) TestHost.background(() -> DB.getCountByType(app, "pend")));
        assertTrue(decide(false, 1, 1, stored(8, 1, 0, 2)));      // fresh 1 == (int)(3*0.5): passes
    }

    @Test
    public void wifiConnectionNeedsWhiteWifisAndFewPendingRows() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Makes the active network report a Wi-Fi transport, so the decision takes its connected
        // branch.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        cell(true, 37.0, 127.0, 800);
        assertFalse(decide(false, 1, 1, stored(1, 1, 0, 1)));     // white < 3 and a new wifi while connected
        List<ScanResult> whites = stored(2, 3, 0, 0);
        for (int i = 0; i < 10; i++) {
            store(String.format("pend%08d", i), "pend", false, 0, 0, 0, 0);
        }
        // whites is reused, so the only change between this call and the next is one more pend
        // row.
        assertTrue(decide(false, 1, 1, whites));                  // 10 pend rows: at the threshold
        store("pend99999999", "pend", false, 0, 0, 0, 0);
        assertFalse(decide(false, 1, 1, whites));                 // 11 pend rows
    }

    @Test
    public void newWifisBecomePendingRowsAndRepeatsBumpReserved() throws Exception {
        cell(true, 37.0, 127.0, 800);
        List<ScanResult> scan = stored(1, 1, 0, 1);
        // Runs the same scan under serial 42 and then 43, so the second call sees the wifi already
        // pending.
        for (int sn = 42; sn <= 43; sn++) {                       // the repeat keeps reqSn and bumps reserved
            assertTrue(decide(false, sn, 1, scan));
            List<PositionItem> rows = TestHost.background(() -> DB.getPositionsByKey(app, key(1, 1)));
            PositionItem row = rows.get(0);
            // The single row keeps type pend, reqSn 42 and white false, while reserved goes from 1
            // on the first call to 2 on the second.
            assertEquals("1|pend|42|false|" + (sn - 41), rows.size() + "|" + row.getType() + "|" + row.getReqSn()
                    + "|" + row.isWhiteFlag() + "|" + row.getReserved());
        }
    }

    @Test
    public void cellOnlyAndNothingFallbacks() throws Exception {
        // Pairs of stored coverage and expected accuracy: 800 stays 800, while both 3500 and 0
        // give 2000.
        int[][] covToAccuracy = {{800, 800}, {3500, 2000}, {0, 2000}};
        for (int c = 0; c < covToAccuracy.length; c++) {
            // Repeated calls to cell overwrite the one CELL row, so each case sees only its own
            // coverage.
            cell(true, 37.5, 127.5, covToAccuracy[c][0]);
            decide(false, 1, 1, stored(c, 0, 1, 0));              // a non-white wifi adds no point
            assertLocation(37.5, 127.5, covToAccuracy[c][1], "cell");
        }
        // Cell id 2 has no row and the wifis are not white, so nothing is left to estimate from.
        decide(false, 1, 2, stored(1, 0, 1, 1));
        assertLocation(0, 0, 10000, "none");
    }

    @Test
    public void accuracyFollowsMatchTiers() throws Exception {
        cell(false, 0, 0, 0);                                     // a cell that is not white: no reference
        // {number of points, how many of them lie dLat north, dLat, expected accuracy}
        double[][] cases = {{2, 1, 0.001, 500}, {3, 1, 0.001, 111}, {5, 2, 0.01, 150}, {10, 1, 0.01, 10}};
        for (int c = 0; c < cases.length; c++) {
            double[][] points = new double[(int) cases[c][0]][];
            for (int i = 0; i < points.length; i++) {
                // The first count points get the dLat offset; for {3, 1, 0.001} the latitudes are
                // 37.001, 37.0 and 37.0, the median is 37.0, and the spread gives 111 m.
                points[i] = new double[] {37.0 + (i < cases[c][1] ? cases[c][2] : 0), 127.0};
            }
            decide(false, 1, 1, points(c, points));
            assertLocation(37.0, 127.0, cases[c][3], "wifi");
        }
    }

    @Test
    public void referenceGridKeepsDenseClusterAndDropsOutliers() throws Exception {
        cell(true, 37.0, 127.0, 800);
        // The cluster lies 0.061 north of the cell: the grid moves the reference onto it.
        decide(false, 1, 1, points(1, new double[][] {{37.061, 127.0}, {37.061, 127.001}, {37.061, 127.002}}));
        // The three longitudes 127.0, 127.001 and 127.002 give the median 127.001.
        assertLocation(37.061, 127.001, 89, "wifi");
        // A cluster on the cell keeps the reference there, and a point 0.065 south is dropped.
        decide(false, 1, 1, points(2, new double[][] {{37.001, 127.0}, {37.0, 127.001}, {36.999, 126.999}, {36.935, 127.0}}));
        // Once 36.935 is dropped, the latitudes 37.001, 37.0 and 36.999 and the longitudes 127.0,
        // 127.001 and 126.999 both have medians on the cell.
        assertLocation(37.0, 127.0, 142.5, "wifi");
    }

    private boolean decide(boolean bgScan, int sn, int ci, List<ScanResult> scan) throws Exception {
        InputHandle handle = InputHandle.Companion.build().addReqSn(sn)
                .addCellInfo(List.of(Start.lteCell("450", "05", 11, 1300, ci, 7))).addWifiInfo(app, scan);
        Estimate.INSTANCE.setInputForEstimation(handle);
        // The handle is set on the shared Estimate before the lookup, so getPositionFromDb in
        // assertLocation reads the state this call left.
        return TestHost.background(() -> Estimate.INSTANCE.getDataFromDb(app, bgScan));
    }

    /** A scan of group g: white wifis, then non-white ones, then ones with no row. */
    private List<ScanResult> stored(int g, int white, int black, int fresh) throws Exception {
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < white + black + fresh; i++) {
            // The BSSID is key(g, i) with colons, and the level falls by 1 per entry, so entries
            // come strongest first.
            scan.add(Start.wifi(String.format("02:00:00:00:%02x:%02x", g, i), -50 - i, 2412, "ap"));
            if (i < white + black) {
                // Rows are written only for the first white plus black entries, white flagged for
                // those below white, so the fresh ones stay unknown.
                store(key(g, i), "wifi", i < white, 37.0, 127.0, 0, 0);
            }
        }
        return scan;
    }

    /** A scan of group g whose wifis are white at the given points. */
    private List<ScanResult> points(int g, double[][] points) throws Exception {
        // Builds a scan with no rows, then gives each wifi a white row at its own point.
        List<ScanResult> scan = stored(g, 0, 0, points.length);
        for (int i = 0; i < points.length; i++) {
            store(key(g, i), "wifi", true, points[i][0], points[i][1], 0, 0);
        }
        return scan;
    }

    private static String key(int g, int i) {
        return String.format("02000000%02x%02x", g, i);
    }

    private void cell(boolean white, double lat, double lon, int covSize) throws Exception {
        store(CELL, "cell", white, lat, lon, covSize, 0);
    }

    private void store(String key, String type, boolean white, double lat, double lon, int reserved, long age)
            throws Exception {
        PositionItem item = new PositionItem();
        item.setDbKey(key);
        item.setType(type);
        item.setWhiteFlag(white);
        item.setLat(lat);
        item.setLon(lon);
        item.setReserved(reserved);
        // age is subtracted from the current time, so a positive age backdates the row past
        // trimming limits.
        item.setTimestamp(System.currentTimeMillis() - age);
        TestHost.background(() -> {
            // Replace rather than save, so storing the same key again overwrites the earlier row.
            DB.replacePosition(app, item);
            return null;
        });
    }

    private void assertLocation(double lat, double lon, double accuracy, String type) {
        Location l = Estimate.INSTANCE.getPositionFromDb(app, 0);
        assertEquals(lat, l.getLatitude(), 1e-9);
        assertEquals(lon, l.getLongitude(), 1e-9);
        // Accuracy may differ by 1 m, which is why the 142.5 case passes.
        assertEquals(accuracy, l.getAccuracy(), 1.0);
        assertEquals(type, l.getExtras().getString("networkLocationType"));
    }
}
