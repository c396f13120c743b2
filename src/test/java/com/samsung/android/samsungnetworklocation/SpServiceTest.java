/*
 * Calls SpService's interface in-process and checks the effect on the UpdateManager singleton.
 * That singleton holds one client receiver for connect and one location receiver for updates. Rx's
 * io scheduler is replaced by a TestScheduler, so update ticks fire only when the test moves its
 * clock and can be counted exactly. Tests cover connect, request and disconnect, the order of
 * argument checks, refusal while location is off, the 10 s interval floor, cleanup when a client's
 * or listener's binder dies, and a binder that is already dead when linked.
 */
package com.samsung.android.samsungnetworklocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.samsung.android.samsungnetworklocation.i.UpdateManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpServiceTest {
    /** Stands in for the io scheduler, so the update ticks run only when the test moves its clock. */
    private final TestScheduler clock = new TestScheduler();
    private final List<Location> received = new CopyOnWriteArrayList<>();
    private final ILocationListener listener = new ILocationListener.Stub() {
        @Override
        public void onLocationChanged(Location location) {
            received.add(location);
        }
    };
    /**
     * Has no methods of its own. Only its identity is checked.
     */
    private final IServiceStatusCallback callback = new IServiceStatusCallback.Stub() {
    };
    private ISamsungNetworkLocation api;
    private UpdateManager manager;

    /** A client binder that keeps the death recipient it is linked to, or is already dead. */
    private static final class ClientBinder extends Binder {
        /**
         * When true, linkToDeath fails, as it does for a binder whose process is gone.
         */
        final boolean dead;
        /**
         * Kept so the test can call binderDied itself.
         */
        IBinder.DeathRecipient recipient;

        ClientBinder(boolean dead) {
            this.dead = dead;
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            if (dead) {
                // Binder's linkToDeath declares no RemoteException. E is inferred as
                // RuntimeException, so this throws the checked RemoteException without declaring
                // it.
                throw ClientBinder.<RuntimeException>sneaky(new RemoteException("dead"));
            }
            this.recipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return true;
        }

        @SuppressWarnings("unchecked")
        private static <E extends Throwable> E sneaky(Throwable e) throws E {
            throw (E) e;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        // Set before the service is created, so any work the service puts on io runs on the test
        // clock.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        SpService service = Robolectric.setupService(SpService.class);
        // asInterface returns the local stub for an in-process binder. Calls are therefore direct,
        // and their exceptions reach the test as thrown.
        api = ISamsungNetworkLocation.Stub.asInterface(service.onBind(new Intent()));
        manager = UpdateManager.factory.getInstance();
    }

    @After
    public void tearDown() {
        // The manager singleton outlives the test, so its receivers are cleared. Then the default
        // io scheduler is restored.
        manager.reset();
        RxJavaPlugins.setIoSchedulerHandler(null);
    }

    @Test
    public void clientConnectsRequestsUpdatesAndDisconnects() throws Exception {
        api.connect(callback, "com.example.client");
        assertSame(callback, manager.getClientReceiver().getCallback());
        api.requestLocationUpdates(60000, 50, listener);
        assertSame(listener, manager.getLocationReceiver().getListener());
        // Runs the actions due at the current time, which gives the first location at once.
        clock.triggerActions();
        assertEquals(1, received.size());

        api.disconnect(callback);
        assertNull(manager.getClientReceiver());
        assertNull(manager.getLocationReceiver());
        // After disconnect, 120 s of clock time bring no further location.
        clock.advanceTimeBy(120, TimeUnit.SECONDS);
        assertEquals(1, received.size());

        api.setEnabled(false);
        // setEnabled(false) leaves isEnabled true.
        assertTrue(api.isEnabled());
    }

    @Test
    public void argumentsAreCheckedRangesFirst() {
        assertThrows(IllegalArgumentException.class, () -> api.connect(null, "com.example.client"));
        assertThrows(IllegalArgumentException.class, () -> api.connect(callback, null));
        assertThrows(IllegalArgumentException.class, () -> api.disconnect(null));
        assertThrows(IllegalArgumentException.class, () -> api.removeUpdates(null));
        String time = "minTime in millisecond needs to be between 0 and 86400000";
        String distance = "minDistance in meter needs to be between 0 and 100000";
        // Each of these passes a null listener yet gets the range message, which shows the ranges
        // are checked first.
        assertEquals(time, assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(-1, 0, null)).getMessage());
        assertEquals(time, assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(86400001, 0, null)).getMessage());
        assertEquals(distance, assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(0, -1, null)).getMessage());
        assertEquals(distance, assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(0, 100001, null)).getMessage());
        // Both limits are inclusive, so only the missing listener is left to complain about.
        assertEquals("Need ILocationListener", assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(86400000, 100000, null)).getMessage());
        assertEquals("Need ILocationListener", assertThrows(IllegalArgumentException.class, () -> api.requestLocationUpdates(0, 0, null)).getMessage());
    }

    @Test
    public void requestIsRefusedWhileLocationIsOff() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, the request is refused before any receiver is stored or any update is
        // scheduled.
        shadowOf(lm).setLocationEnabled(false);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> api.requestLocationUpdates(60000, 0, listener));
        assertEquals("Location is disabled", e.getMessage());
        assertNull(manager.getLocationReceiver());
        assertFalse(manager.isUpdating());
    }

    @Test
    public void shortIntervalsAreRaisedToTenSecondsAndRemoveUpdatesStopsThem() throws Exception {
        api.requestLocationUpdates(3000, 0, listener);
        clock.triggerActions();
        // 3000 is raised to 10000. The first location comes at once and the second exactly 10000
        // ms later, so 9999 ms is one short.
        clock.advanceTimeBy(9999, TimeUnit.MILLISECONDS);
        assertEquals(1, received.size());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, received.size());

        api.removeUpdates(listener);
        assertNull(manager.getLocationReceiver());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertEquals(2, received.size());

        // Intervals above the floor are kept as asked.
        api.requestLocationUpdates(60000, 0, listener);
        // 60000 is kept: one location at once, and the next at exactly 60000 ms.
        clock.triggerActions();
        clock.advanceTimeBy(59999, TimeUnit.MILLISECONDS);
        assertEquals(3, received.size());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(4, received.size());
    }

    @Test
    public void deadListenerIsRemovedAndDeadClientDisconnected() throws Exception {
        ClientBinder clientBinder = new ClientBinder(false);
        ClientBinder listenerBinder = new ClientBinder(false);
        // The callback has no methods besides asBinder, so a lambda returning the client binder is
        // enough.
        IServiceStatusCallback client = () -> clientBinder;
        api.connect(client, "com.example.client");
        api.requestLocationUpdates(60000, 0, new ILocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public IBinder asBinder() {
                return listenerBinder;
            }
        });

        // Calls the recipient stored at linking, as the system would when the listener's process
        // dies. Idling runs the cleanup that is posted to the main looper.
        listenerBinder.recipient.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getLocationReceiver());
        assertFalse(manager.isUpdating());
        // The listener's death stops updates but leaves the client connected.
        assertSame(client, manager.getClientReceiver().getCallback());

        // The client's death then disconnects it.
        clientBinder.recipient.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getClientReceiver());
    }

    @Test
    public void alreadyDeadBinderIsAnInternalError() {
        ClientBinder dead = new ClientBinder(true);
        // A failed link surfaces as "Internal error", and the client is not stored.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> api.connect(() -> dead, "com.example.client"));
        assertEquals("Internal error", e.getMessage());
        assertNull(manager.getClientReceiver());

        ILocationListener deadListener = new ILocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public IBinder asBinder() {
                return dead;
            }
        };
        e = assertThrows(IllegalStateException.class, () -> api.requestLocationUpdates(60000, 0, deadListener));
        assertEquals("Internal error", e.getMessage());
        assertNull(manager.getLocationReceiver());
        // Moving the clock shows that no updates were scheduled for the refused listener.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertFalse(manager.isUpdating());
    }
}
