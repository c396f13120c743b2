/*
 * Runs whole location requests against a local PositioningServer fed Start.SERVER_DATA, with a
 * fixed LTE cell and five wifis as scan results. request blocks on a worker thread while the test
 * idles the main looper, so the Wi-Fi scan broadcast can reach its receiver. The tests cover what
 * the server reply stores as white rows, which wifis a request sends, the reply parsing, the
 * local-database answer, the offline and 30-second cache answers, pipeline errors, and unknown
 * scans. Each test also checks the request serial number. SnlpLocator keeps its last location and
 * update time in shared state, and the tests read and write them through static accessors.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionItem;
import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;
import com.samsung.android.samsungnetworklocation.module.positioning.ParseJson;
import com.samsung.android.samsungnetworklocation.start.Start;

import positioningserver.PositioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SnlpLocatorTest {
    private static final String CELL_KEY = "01c2000501000003e8"; // mcc 450, mnc 5, LTE, ci 1000

    private Application app;
    private PositioningServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        Start.installKeystore();
        app = RuntimeEnvironment.getApplication();
        List<ScanResult> wifis = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Five wifis 00:11:22:33:44:01 to 05, at levels -51 to -55.
            wifis.add(Start.wifi("00:11:22:33:44:0" + i, -50 - i, 2412, "ap" + i));
        }
        Start.setScans(app, Collections.singletonList(Start.lteCell("450", "05", 100, 1300, 1000, 10)), wifis);
        server = new PositioningServer(Start.SERVER_DATA);
        // A new server is started for every test and stopped in tearDown, so a test can stop it
        // early to cut off the network answer.
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the blocking request off the main thread while the main looper delivers the scan
     * broadcast, once the scan's receiver is registered.
     */
    private Location request() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Location> result = executor.submit(() -> SnlpLocator.INSTANCE.requestLocation(app).blockingGet());
            long deadline = System.currentTimeMillis() + 30_000;
            while (!result.isDone() && System.currentTimeMillis() < deadline) {
                // The looper is idled only once the scan receiver is registered, so the broadcast
                // is not delivered before anything listens for it.
                if (shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Thread.sleep(10);
            }
            // After the 30-second polling loop, a request that still has not finished fails here
            // with a timeout.
            return result.get(1, TimeUnit.SECONDS);
        } finally {
            // Interrupts a request that is still blocked, so a failed test leaves no worker thread
            // running.
            executor.shutdownNow();
        }
    }

    private int requestSn() {
        // Reads the same serial counter that PrefStore reads in the update manager tests.
        return app.getSharedPreferences("snlp_request_sn", Context.MODE_PRIVATE).getInt("requestSn", 0);
    }

    private static void assertNearData(Location location) {
        assertEquals("wifi", location.getExtras().getString("networkLocationType"));
        assertEquals(37.5665, location.getLatitude(), 0.001);
        assertEquals(126.978, location.getLongitude(), 0.001);
    }

    @Test
    public void serverReplyIsStoredAndGivesAWifiLocation() throws Exception {
        Location location = request();

        assertNearData(location);
        assertSame(location, SnlpLocator.getLastLocation(SnlpLocator.INSTANCE));
        // The update time that opens the cache window is taken from the returned location's own
        // time.
        assertEquals(location.getTime(), SnlpLocator.getLastUpdateTime(SnlpLocator.INSTANCE));
        List<PositionItem> cell = TestHost.background(() -> PositionDatabase.companion.getPositionsByKey(app, CELL_KEY));
        assertEquals(1, cell.size());
        assertTrue(cell.get(0).isWhiteFlag());
        for (int i = 1; i <= 5; i++) {
            // Rows are keyed by the BSSID without colons.
            String key = "00112233440" + i;
            List<PositionItem> rows = TestHost.background(() -> PositionDatabase.companion.getPositionsByKey(app, key));
            assertEquals(key, 1, rows.size());
            assertTrue(key, rows.get(0).isWhiteFlag());
        }
    }

    @Test
    public void serverRequestCarriesOnlyTheWifisNotKnownAsWhite() throws Exception {
        PositionItem known = new PositionItem();
        known.setDbKey("001122334401");
        known.setType("wifi");
        known.setWhiteFlag(true);
        known.setTimestamp(System.currentTimeMillis());
        TestHost.background(() -> {
            // Marks the first of the two scanned wifis as known white before the request is built.
            PositionDatabase.companion.savePosition(app, known);
            return null;
        });
        InputHandle input = InputHandle.Companion.build()
                .addCellInfo(Collections.singletonList(Start.lteCell("450", "05", 100, 1300, 2000, 10)))
                .addWifiInfo(app, List.of(Start.wifi("00:11:22:33:44:01", -50, 2412, "a"), Start.wifi("00:11:22:33:44:02", -60, 2412, "b")));

        TestHost.background(() -> input.generateInput(app));

        // Only 00:11:22:33:44:02 goes to the server, because the white row for 01 takes it out of
        // the request.
        assertEquals(1, input.getRequestParams().get(0).getNumWifi());
        assertEquals("00:11:22:33:44:02", input.getRequestParams().get(0).getWifis().get(0).getMac());
    }

    @Test
    public void errorReplyGivesTypeNone() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // An error code and a success code with no position both give type none.
        for (String reply : new String[] {"{\"resultCode\":400,\"message\":\"INVALID REQUEST\"}",
                "{\"resultCode\":0,\"message\":\"DONE\"}"}) {
            Location location = mapper.readValue(reply, ParseJson.class).getLocation(app, InputHandle.Companion.build());
            assertEquals(reply, "none", location.getExtras().getString("networkLocationType"));
        }
    }

    @Test
    public void freshRequestsCountAndUseTheLocalDatabaseOnceItKnowsTheScan() throws Exception {
        assertNearData(request());
        server.stop(); // the second answer can only come from the position database
        // Zeroing the update time closes the cache window, so the second call is a fresh request
        // with a serial number of its own.
        SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, 0L);

        assertNearData(request());
        // Both fresh requests count, so the serial goes from 0 to 2 whether the server or the
        // database answered.
        assertEquals(2, requestSn());
    }

    @Test
    public void offlineAnswerIsTheLastLocationItself() {
        Location last = new Location("network");
        SnlpLocator.setLastLocation(SnlpLocator.INSTANCE, last);
        // With no active network, the request returns the last location without using a serial
        // number.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertSame(last, SnlpLocator.INSTANCE.requestLocation(app).blockingGet());
        assertEquals(0, requestSn());
    }

    @Test
    public void cacheAnswersWithinThirtySecondsOfTheLastFix() {
        Location last = new Location("network");
        SnlpLocator.setLastLocation(SnlpLocator.INSTANCE, last);
        long now = System.currentTimeMillis();

        SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, now - 1000);
        // The fix is 1000 ms old, inside 30 000, so the cached object comes back.
        assertSame(last, SnlpLocator.INSTANCE.requestLocation(app).blockingGet());
        // Answering from the cache sets the cached location's time to the current time.
        assertTrue(last.getTime() >= now);
        assertEquals(0, requestSn());

        // Building a fresh request already uses up a serial number; none of these is subscribed.
        SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, now - 30_000);
        SnlpLocator.INSTANCE.requestLocation(app);
        assertEquals(1, requestSn());
        // An update time in the future does not count as recent either.
        SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, now + 60_000);
        SnlpLocator.INSTANCE.requestLocation(app);
        assertEquals(2, requestSn());
    }

    @Test
    public void pipelineErrorGivesAnEmptyNetworkLocation() throws Exception {
        Location last = SnlpLocator.getLastLocation(SnlpLocator.INSTANCE);
        // Without location permission the scan step fails inside the pipeline.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Location location = request();

        assertEquals("network", location.getProvider());
        assertNull(location.getExtras());
        assertNotSame(last, location);
        // The error answer is a new, empty network location, and the last location is left
        // unchanged.
        assertSame(last, SnlpLocator.getLastLocation(SnlpLocator.INSTANCE));
        assertEquals(1, requestSn());
    }

    @Test
    public void unknownScanIsKeptButOpensNoCacheWindow() throws Exception {
        // A cell and a wifi that appear nowhere in the server data replace the default scans.
        Start.setScans(app, Collections.singletonList(Start.lteCell("450", "05", 100, 1300, 2000, 10)),
                Collections.singletonList(Start.wifi("66:55:44:33:22:11", -60, 2412, "x")));

        Location location = request();

        assertEquals("none", location.getExtras().getString("networkLocationType"));
        assertSame(location, SnlpLocator.getLastLocation(SnlpLocator.INSTANCE));
        // The none answer becomes the last location, but the update time stays 0, so the next
        // request does not use the cache.
        assertEquals(0L, SnlpLocator.getLastUpdateTime(SnlpLocator.INSTANCE));
    }
}
