/*
 * Tests the update loop: a listener registered with a main-looper handler collects every report,
 * and startUpdates fires ticks at a fixed interval in milliseconds. Each test reads the request
 * serial number from PrefStore before starting and afterwards, to tell whether a tick began a new
 * request or only reported while one was still running. Two tests hold the first request open by
 * supplying scans without ever idling the main looper. The other two let each request fail at
 * once, so new requests keep starting. tearDown resets the shared manager after every test.
 */
package com.samsung.android.samsungnetworklocation.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.samsung.android.samsungnetworklocation.ILocationListener;
import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.h.PrefStore;
import com.samsung.android.samsungnetworklocation.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reports are appended from the listener callback while the test thread iterates the list, so
     * a copy-on-write list lets each loop read a fixed snapshot without a
     * ConcurrentModificationException.
     */
    private final List<Location> received = new CopyOnWriteArrayList<>();
    private final ILocationListener listener = new ILocationListener.Stub() {
        @Override
        public void onLocationChanged(Location location) {
            received.add(location);
        }
    };
    private UpdateManager manager;

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // The factory hands out a shared instance, so state left by one test would reach the next
        // without the reset in tearDown.
        manager = UpdateManager.factory.getInstance();
    }

    @After
    public void tearDown() {
        manager.reset();
    }

    @Test
    public void ticksDuringRunningRequestSendPlaceholder() throws Exception {
        holdRequestRunning();
        // holdRequestRunning returns only after at least three reports, so the loop checks several
        // tick reports and never runs over an empty list.
        for (Location location : received) {
            assertEquals(0.0, location.getLatitude(), 0);
            assertEquals(0.0, location.getLongitude(), 0);
            assertEquals(10000f, location.getAccuracy(), 0);
            assertEquals("none", location.getExtras().getString("networkLocationType"));
        }
    }

    @Test
    public void ticksDuringRunningRequestResendLastLocation() throws Exception {
        Location last = new Location("network");
        last.setLatitude(37.5);
        last.setLongitude(127.0);
        Bundle extras = new Bundle();
        extras.putString("networkLocationType", "wifi");
        last.setExtras(extras);
        // Seeds the last location before updates start, so ticks during the held request resend
        // this object; assertSame below checks identity, not just equal fields.
        UpdateManager.setLastLocation(manager, last);
        holdRequestRunning();
        for (Location location : received) {
            assertSame(last, location);
            assertEquals(37.5, location.getLatitude(), 0);
            assertEquals("wifi", location.getExtras().getString("networkLocationType"));
        }
    }

    @Test
    public void finishedRequestLetsNextTickStartNewOne() throws Exception {
        // Without permissions each request fails at once and clears the updating flag.
        int sn = requestSn();
        manager.addLocationReceiver(listener, new Handler(Looper.getMainLooper()));
        manager.startUpdates(app, 50);
        TestHost.waitUntil(8000, () -> requestSn() >= sn + 3);
    }

    @Test
    public void listenerFailingOnAReportLetsNextTickStartNewOne() throws Exception {
        int sn = requestSn();
        manager.addLocationReceiver(new ILocationListener.Stub() {
            @Override
            public void onLocationChanged(Location location) throws RemoteException {
                // Every report fails as if the remote process had died; the test passes only if
                // that failure does not leave the manager stuck in its updating state.
                throw new DeadObjectException();
            }
        }, new Handler(Looper.getMainLooper()));
        manager.startUpdates(app, 50);
        // Three more serial numbers within 8 seconds means at least three requests finished and
        // let later ticks start new ones.
        TestHost.waitUntil(8000, () -> requestSn() >= sn + 3);
    }

    /**
     * Starts updates with scans set but the main looper never idled, so the first request waits
     * for the Wi-Fi scan broadcast while 100 ms ticks arrive; checks only that one request started.
     */
    private void holdRequestRunning() throws Exception {
        Start.setScans(app, Collections.singletonList(Start.lteCell("450", "05", 1, 1300, 1, 1)),
                Collections.singletonList(Start.wifi("00:11:22:33:44:55", -60, 2412, "ap")));
        int sn = requestSn();
        manager.addLocationReceiver(listener, new Handler(Looper.getMainLooper()));
        manager.startUpdates(app, 100);
        // With 100 ms ticks, three reports arrive in about 300 ms while the first request still
        // waits for the Wi-Fi broadcast.
        TestHost.waitUntil(8000, () -> received.size() >= 3);
        assertTrue(manager.isUpdating());
        // Exactly one new serial number shows that no tick started a second request while the
        // first was running.
        assertEquals(sn + 1, requestSn());
    }

    private int requestSn() {
        // The serial counter is stored under this preference name; SnlpLocatorTest reads the same
        // counter from the file directly.
        return PrefStore.instance.getRequestSn(app, "snlp_request_sn");
    }
}
