/*
 * Tests the scan sources: CellSource reads cell info at once, and WifiSource waits for the scan
 * results broadcast. Both check location permission. A scan with no broadcast ends with an empty
 * list once 10 seconds pass on the computation scheduler. applyScanAlwaysAvailable writes only
 * when the setting changes. A timing test sets a TestScheduler through RxJavaPlugins, and tearDown
 * resets the plugins so the test clock does not leak into other tests.
 */
package com.samsung.android.samsungnetworklocation.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.start.Start;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanSourceTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void cellScanIsReadAndWifiScanWaitsForTheBroadcast() {
        CellInfo cell = Start.lteCell("450", "05", 100, 1300, 1000, 10);
        Start.setScans(app, Collections.singletonList(cell),
                Arrays.asList(Start.wifi("00:11:22:33:44:01", -50, 2412, "a"), Start.wifi("00:11:22:33:44:02", -60, 2437, "b")));

        assertEquals(Collections.singletonList(cell), CellSource.INSTANCE.scanCells(app).blockingGet());

        TestObserver<List<ScanResult>> wifi = WifiSource.INSTANCE.observeScanResults(app).test();
        // Nothing arrives until the main looper runs and delivers the broadcast.
        wifi.assertNoValues();
        shadowOf(Looper.getMainLooper()).idle();
        wifi.assertValueCount(1).assertComplete();
        // The second result is the second wifi given, so the source keeps the order of the scan.
        assertEquals("00:11:22:33:44:02", wifi.values().get(0).get(1).BSSID);
    }

    @Test
    public void eachSourceChecksItsOwnPermission() {
        shadowOf(app).grantPermissions(COARSE);
        shadowOf(app).denyPermissions(FINE);
        CellSource.INSTANCE.scanCells(app).test().assertErrorMessage("No Permission");
        // With only coarse permission granted and fine denied, both sources fail with the same
        // message.
        WifiSource.INSTANCE.observeScanResults(app).test().assertErrorMessage("No Permission");

        shadowOf(app).grantPermissions(FINE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(null);
        // Once fine permission is granted, a null cell list gives an empty list, not an error.
        assertTrue(CellSource.INSTANCE.scanCells(app).blockingGet().isEmpty());
    }

    @Test
    public void noBroadcastWithinTheWindowGivesAnEmptyList() {
        TestScheduler time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        Start.setScans(app, Collections.emptyList(), Collections.emptyList());

        TestObserver<List<ScanResult>> wifi = WifiSource.INSTANCE.observeScanResults(app).test();
        shadowOf(Looper.getMainLooper()).idle();
        // At 9999 ms the wait is still running, and the next millisecond reaches the 10-second
        // window.
        time.advanceTimeBy(9999, TimeUnit.MILLISECONDS);
        wifi.assertNoValues().assertNoErrors();
        time.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        // The timeout ends the stream normally with one empty list, not with an error.
        wifi.assertNoErrors().assertComplete().assertValue(List::isEmpty);
    }

    /** ShadowWifiManager reads the state from Settings but leaves its hidden setter unshadowed. */
    @Implements(WifiManager.class)
    public static class RecordingWifiManager extends ShadowWifiManager {
        /**
         * Records each value passed to the setter, so the test can tell a call from no call.
         */
        final List<Boolean> writes = new ArrayList<>();

        @Implementation
        protected void setScanAlwaysAvailable(boolean available) {
            writes.add(available);
            // Also updates the state that isScanAlwaysAvailable reads, so the getter sees the
            // write.
            setIsScanAlwaysAvailable(available);
        }
    }

    @Test
    @Config(shadows = RecordingWifiManager.class)
    public void applyScanAlwaysAvailableWritesOnlyAChange() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        RecordingWifiManager shadow = Shadow.extract(wifi);
        // The setting starts out true.
        assertTrue(wifi.isScanAlwaysAvailable());
        WifiSource.INSTANCE.applyScanAlwaysAvailable(app, true);
        // Applying the value that is already set writes nothing.
        assertTrue(shadow.writes.isEmpty());
        WifiSource.INSTANCE.applyScanAlwaysAvailable(app, false);
        assertFalse(wifi.isScanAlwaysAvailable());
        // Changing the value writes once, with false.
        assertEquals(Collections.singletonList(false), shadow.writes);
    }
}
