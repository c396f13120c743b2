/*
 * Drives the provider service through its system binder while FakeSp answers the provider's
 * bindService. This lets each test read exactly which start and stop calls reach SP, and push
 * locations in as SP would. Tests cover binding and release, reuse on a second bind, forwarding of
 * locations, the interval rules (shortest wins, 10 s floor, no restart for an unchanged interval),
 * requests made before SP connects, and the allowed state saved in shared preferences. That state
 * is saved only for the network provider and only while location mode is on. Rx's io scheduler
 * runs for real except in intervalRules, so some checks poll.
 */
package com.samsung.android.samsungnetworklocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.WorkSource;

import com.android.location.provider.LocationProviderBase.ProviderBinder;
import com.android.location.provider.LocationRequestUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.samsung.android.samsungnetworklocation.start.Start;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /** SpService as the provider sees it: records what it is asked. */
    static class FakeSp extends ISamsungNetworkLocation.Stub {
        /**
         * Entries are "request <minTime>" or "remove". Tests read the last entry, or the whole
         * list after a clear(). It is copy-on-write because the provider may call from io threads
         * while the test reads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Keeps the last listener even after removeUpdates. Calling it after a stop therefore
         * shows whether the provider still forwards from the old stream.
         */
        volatile ILocationListener listener;

        @Override public void connect(IServiceStatusCallback callback, String packageName) { }
        @Override public void disconnect(IServiceStatusCallback callback) { }
        @Override public void setEnabled(boolean enabled) { }
        /**
         * Always reports SP as enabled, so nothing blocks the provider on that.
         */
        @Override public boolean isEnabled() { return true; }

        @Override
        public void requestLocationUpdates(int minTime, int minDistance, ILocationListener l) {
            listener = l;
            // Only minTime is recorded. The distance is dropped, since the tests check intervals
            // only.
            calls.add("request " + minTime);
        }

        @Override
        public void removeUpdates(ILocationListener l) {
            calls.add("remove");
        }
    }

    private Application app;
    private FakeSp sp;
    /**
     * Locations the provider hands to the system through the listener set in bind(). They may
     * arrive on other threads, hence the copy-on-write list and the polling.
     */
    private final List<Location> reported = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        sp = new FakeSp();
        // Any bindService with the SP action and this package gets FakeSp. Tests that call
        // Start.routeSpService replace this with the real SpService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(Start.SP_ACTION).setPackage(app.getPackageName()),
                new ComponentName(app, SpService.class), sp);
    }

    @After
    public void tearDown() {
        // Undoes the trampoline io scheduler that intervalRules installs, so later tests get the
        // normal scheduler.
        RxJavaPlugins.reset();
    }

    private static ServiceController<SamsungNetworkLocationProviderService> service() {
        return Robolectric.buildService(SamsungNetworkLocationProviderService.class);
    }

    private ProviderBinder bind() {
        // bindProvider idles the main looper, so the provider is already connected to FakeSp when
        // this returns.
        ProviderBinder provider = Start.bindProvider(service());
        provider.setLocationListener(reported::add);
        return provider;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling delivers the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void networkProvider(String name, Boolean enabled) {
        Intent intent = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).putExtra(LocationManager.EXTRA_PROVIDER_NAME, name);
        // When enabled is null, the extra is left out altogether, which tests the case where the
        // broadcast lacks the state.
        broadcast(enabled == null ? intent : intent.putExtra(LocationManager.EXTRA_PROVIDER_ENABLED, enabled.booleanValue()));
    }

    private int savedAllowed() {
        SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // -1 means nothing is saved. 1 and 0 are the saved allowed and not-allowed states.
        return prefs.getInt("allowed", -1);
    }

    private boolean receiversRegistered() {
        // True while either receiver is still registered, so false means both are gone.
        return shadowOf(app).hasReceiverForIntent(new Intent(LocationManager.MODE_CHANGED_ACTION))
                || shadowOf(app).hasReceiverForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private static Location location(double latitude) {
        Location location = new Location("network");
        // Only the latitude is set. That is enough to tell which location came through.
        location.setLatitude(latitude);
        return location;
    }

    /** Binding starts the provider, which binds the real SpService by its action; unbinding releases both. */
    @Test
    public void bindingStartsProviderAndUnbindingReleasesIt() {
        Start.routeSpService(app);
        ServiceController<SamsungNetworkLocationProviderService> controller = service();
        IBinder binder = controller.create().get().onBind(new Intent(Start.PROVIDER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(binder instanceof ProviderBinder);
        // The bind intent carries the SP action and this package, which is what the registered
        // route matches on.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(Start.SP_ACTION, bound.getAction());
        assertEquals(app.getPackageName(), bound.getPackage());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(receiversRegistered());

        // onUnbind releases the provider and clears the field, so onDestroy finds nothing more.
        // One unbound connection confirms exactly one release.
        controller.unbind().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(receiversRegistered());
    }

    /** A second bind reuses the running provider; destroy without unbind releases it too. */
    @Test
    public void rebindKeepsOneProviderAndDestroyAloneReleasesIt() {
        ServiceController<SamsungNetworkLocationProviderService> controller = service();
        IBinder first = Start.bindProvider(controller);
        // The second onBind finds the provider already set and returns the same binder without
        // starting another.
        assertSame(first, controller.get().onBind(new Intent(Start.PROVIDER_ACTION)));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // With no unbind, onDestroy alone has to release the SP connection and the receivers.
        controller.destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertFalse(receiversRegistered());
    }

    /** A request starts updates at the floored interval; SP's locations reach the system until a stop. */
    @Test
    public void requestedLocationsReachTheSystemUntilStopped() throws Exception {
        ProviderBinder provider = bind();
        provider.setRequest(Start.request(5000, 60000), new WorkSource());
        // Of 5000 and 60000 the shortest wins, and 5000 is below the floor, so SP is asked for
        // 10000.
        assertEquals("request 10000", sp.calls.get(sp.calls.size() - 1));

        sp.listener.onLocationChanged(location(52.5));
        // Forwarding is asynchronous here, so the test polls for up to 5 s.
        TestHost.waitUntil(5000, () -> !reported.isEmpty());
        assertEquals(1, reported.size());
        assertEquals(52.5, reported.get(0).getLatitude(), 0);

        sp.calls.clear();
        // An empty request turns reporting off, so the provider sends exactly one remove.
        provider.setRequest(Start.request(), new WorkSource());
        assertEquals(Collections.singletonList("remove"), sp.calls);
    }

    /** Interval rules: shortest wins, 10 s floor, no restart for the same interval, both kinds of stop. */
    @Test
    public void intervalRules() throws Exception {
        // Io work now runs on the calling thread, so calls and reports can be checked without
        // waiting.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ProviderBinder provider = bind();
        // The shortest of 60000 and 15000 is 15000, which is above the floor and kept.
        provider.setRequest(Start.request(60000, 15000), new WorkSource());
        assertEquals("request 15000", sp.calls.get(sp.calls.size() - 1));

        sp.calls.clear();
        provider.setRequest(Start.request(15000, 30000), new WorkSource());
        // The new set's shortest is still 15000, so the running updates stay untouched.
        assertEquals(Collections.emptyList(), sp.calls);

        provider.setRequest(Start.request(5000, 60000), new WorkSource());
        // The shortest 5000 is floored to 10000, which differs from 15000, so the old updates are
        // removed before new ones start.
        assertEquals(List.of("remove", "request 10000"), sp.calls);
        sp.listener.onLocationChanged(location(1));
        // The first report came through the new listener, and the earlier stream adds nothing.
        assertEquals("only the new stream reports", 1, reported.size());

        sp.calls.clear();
        List<LocationRequestUnbundled> requests = new ArrayList<>(List.of(new LocationRequestUnbundled(20000)));
        // Reporting is off even though a request is listed, and that alone is a stop.
        provider.setRequest(new ProviderRequestUnbundled(false, requests), new WorkSource());
        assertEquals(Collections.singletonList("remove"), sp.calls);
        // The listener still held from before the stop now reaches nothing.
        sp.listener.onLocationChanged(location(2));
        assertEquals("nothing reported after a stop", 1, reported.size());

        provider.setRequest(Start.request(20000), new WorkSource());
        sp.calls.clear();
        // Reporting on with no requests is a stop as well.
        provider.setRequest(new ProviderRequestUnbundled(true, new ArrayList<>()), new WorkSource());
        assertEquals(Collections.singletonList("remove"), sp.calls);
    }

    /** A request made before SP is connected, or after an unbind and a new start, still starts updates. */
    @Test
    public void requestBeforeConnectionAndAfterRestartIsApplied() {
        // The provider is built directly to control when its SP connection arrives.
        SamsungNetworkLocationProvider provider = new SamsungNetworkLocationProvider();
        provider.start(app);
        ProviderBinder binder = (ProviderBinder) provider.getBinder();
        binder.setRequest(Start.request(20000), new WorkSource());
        // The request was made before the connection was delivered. Idling connects, and the
        // pending request is then sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("request 20000", sp.calls.get(sp.calls.size() - 1));

        provider.unbind();
        sp.calls.clear();
        provider.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        // This is the same 20000 as before the unbind, yet it still reaches SP, so the
        // same-interval skip does not carry over an unbind.
        binder.setRequest(Start.request(20000), new WorkSource());
        assertEquals("request 20000", sp.calls.get(sp.calls.size() - 1));
    }

    /** The network provider's state is saved and a new bind restores it; nothing saved gives not allowed. */
    @Test
    public void networkProviderStateIsSavedAndRestored() {
        ServiceController<SamsungNetworkLocationProviderService> controller = service();
        // A fresh install has nothing saved, which reads as not allowed.
        assertFalse(Start.bindProvider(controller).isAllowed());
        networkProvider(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(1, savedAllowed());
        controller.unbind().destroy();

        controller = service();
        // A new bind reads the saved 1 and starts out allowed.
        assertTrue(Start.bindProvider(controller).isAllowed());
        networkProvider(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(0, savedAllowed());
        controller.unbind().destroy();

        // The saved 0 from the second bind makes a third bind start out not allowed.
        assertFalse(Start.bindProvider(service()).isAllowed());
    }

    /** Only the network provider's state is saved, and only while location mode is on. */
    @Test
    public void stateIsSavedOnlyForNetworkWhileLocationIsOn() {
        bind();
        // A mode broadcast without the enabled extra leaves location on. A GPS change and a
        // network change lacking its state are both ignored, so nothing is saved yet.
        broadcast(new Intent(LocationManager.MODE_CHANGED_ACTION).putExtra("unrelated", true));
        networkProvider(LocationManager.GPS_PROVIDER, true);
        networkProvider(LocationManager.NETWORK_PROVIDER, null);
        assertEquals(-1, savedAllowed());
        networkProvider(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("a mode broadcast without the state leaves it on", 1, savedAllowed());

        broadcast(new Intent(LocationManager.MODE_CHANGED_ACTION).putExtra(LocationManager.EXTRA_LOCATION_ENABLED, false));
        networkProvider(LocationManager.NETWORK_PROVIDER, false);
        // While location is off, a network change leaves the earlier saved 1 in place.
        assertEquals("nothing saved while location is off", 1, savedAllowed());
        broadcast(new Intent(LocationManager.MODE_CHANGED_ACTION).putExtra(LocationManager.EXTRA_LOCATION_ENABLED, true));
        networkProvider(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(0, savedAllowed());
    }
}
