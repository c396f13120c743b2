/*
 * Runs the whole app in one JVM and plays the system's part around it. Each "cell" or "wifi" line
 * of the input file becomes a registered LTE cell or a Wi-Fi scan result, which the shadowed
 * telephony and Wi-Fi managers then report. The provider is driven only through its system binder.
 * The order of steps matters: keystore, positioning server, permissions and scans, routing of
 * SpService, binding, listener, request. The main looper is then pumped for a set time, the
 * request is cleared, and the service is unbound and destroyed. ProviderTest reuses these static
 * helpers to bind and request in the same way.
 */
package com.samsung.android.samsungnetworklocation.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.WorkSource;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.android.location.provider.LocationProviderBase;
import com.android.location.provider.LocationRequestUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.samsung.android.samsungnetworklocation.SamsungNetworkLocationProviderService;
import com.samsung.android.samsungnetworklocation.SpService;

import devicekeystore.AndroidKeyStoreProvider;
import positioningserver.PositioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric hosts the app, and this class does the system's part and no more. It
 * installs the device keystore, starts the positioning server stand-in, gives the device's scans
 * from an input file, binds the provider's service, hands the provider a request and prints each
 * location that it reports. Run it with
 * {@code mvn test -Dtest=Start -Dstart.input=src/start/sample-scan.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Intent action that routeSpService registers for SpService. ProviderTest registers its FakeSp
     * under the same action and package.
     */
    public static final String SP_ACTION = "com.samsung.android.samsungnetworklocation.START";
    /**
     * Only set on the bind intent. The provider service's onBind does not read the intent.
     */
    public static final String PROVIDER_ACTION = "com.android.location.service.v3.NetworkLocationProvider";
    /**
     * Relative path, so it resolves against the working directory the run starts in.
     */
    public static final Path SERVER_DATA = Paths.get("stubs/positioning-server-data.csv");

    /** Installs the device keystore, as the device has it. */
    public static void installKeystore() {
        // Guarded by name, so several runs in one JVM install the provider only once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Grants the location permissions and gives the device's cell and Wi-Fi scans. */
    public static void setScans(Application app, List<CellInfo> cells, List<ScanResult> wifis) {
        // Both location permissions are granted on the shadow application, so the app's permission
        // checks pass before it reads the scans.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadows hand back these same lists when the app asks for all cell info and for Wi-Fi
        // scan results.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(cells);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(wifis);
    }

    public static CellInfo lteCell(String mcc, String mnc, int tac, int earfcn, int ci, int pci) {
        // Marked as registered, so the cell counts as a serving cell rather than a neighbour.
        return CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc(mcc).setMnc(mnc).setTac(tac).setEarfcn(earfcn).setCi(ci).setPci(pci).build()).build();
    }

    public static ScanResult wifi(String bssid, int level, int frequency, String ssid) {
        // The SSID is wrapped in double quotes, so a missing name from the input becomes a pair of
        // quotes.
        return new WifiScanResultBuilder().setBssid(bssid).setRssi(level).setFrequency(frequency).setSsid("\"" + ssid + "\"").build();
    }

    /** Lets bindService reach SpService through its action, as the system would. */
    public static SpService routeSpService(Application app) {
        SpService service = Robolectric.setupService(SpService.class);
        Intent intent = new Intent(SP_ACTION).setPackage(app.getPackageName());
        // onBind is called directly to get SpService's real binder. bindService then gets that
        // binder instead of the app starting a new service.
        IBinder binder = service.onBind(intent);
        // A later bindService only reaches SpService if its intent matches this one, so the
        // provider has to bind with this action and this package set.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SpService.class), binder);
        return service;
    }

    /** Binds the provider's service as the system does, and gives the provider's system side. */
    public static LocationProviderBase.ProviderBinder bindProvider(ServiceController<SamsungNetworkLocationProviderService> controller) {
        // The provider starts on its first onBind, and start binds SpService.
        IBinder binder = controller.create().get().onBind(new Intent(PROVIDER_ACTION));
        // Runs the work that start posted to the main looper, such as the connection to SpService,
        // before the binder is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return (LocationProviderBase.ProviderBinder) binder;
    }

    public static ProviderRequestUnbundled request(long... intervals) {
        List<LocationRequestUnbundled> requests = new ArrayList<>();
        for (long interval : intervals) {
            requests.add(new LocationRequestUnbundled(interval));
        }
        // Reporting is on only when at least one interval is given. For example, request() with no
        // intervals is a stop. request(5000, 60000) asks for two intervals, and the provider
        // raises the shortest of them to 10000.
        return new ProviderRequestUnbundled(intervals.length > 0, requests);
    }

    /** Runs the main looper, as the system would, for the given time. */
    public static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Goes by wall-clock time and idles every 20 ms, so work that other threads post to the
        // main looper gets run. If millis is zero or less, nothing runs.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Path input = Paths.get(System.getProperty("start.input", "src/start/sample-scan.txt"));
        List<CellInfo> cells = new ArrayList<>();
        List<ScanResult> wifis = new ArrayList<>();
        for (String line : Files.readAllLines(input)) {
            // Fields are split on whitespace. Layouts: "cell mcc mnc tac earfcn ci pci" and "wifi
            // bssid level frequency [ssid]". A blank line gives an empty first field and is
            // skipped, as is any other first word. A short line or a non-numeric number throws.
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("cell")) {
                cells.add(lteCell(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6])));
            } else if (f[0].equals("wifi")) {
                // The SSID is optional, and only its first token is kept, so a name with spaces is
                // cut.
                wifis.add(wifi(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f.length > 4 ? f[4] : ""));
            }
        }
        installKeystore();
        PositioningServer server = new PositioningServer(SERVER_DATA);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            setScans(app, cells, wifis);
            // SpService has to be routed before the provider binds, or the provider's bindService
            // has nothing to reach.
            routeSpService(app);
            ServiceController<SamsungNetworkLocationProviderService> controller = Robolectric.buildService(SamsungNetworkLocationProviderService.class);
            LocationProviderBase.ProviderBinder provider = bindProvider(controller);
            // The listener is set before the request, so even the first report is printed. If
            // extras are null, the type prints as null.
            provider.setLocationListener((Location l) -> System.out.printf("location: lat=%.6f lon=%.6f accuracy=%.0f m type=%s time=%d%n",
                    l.getLatitude(), l.getLongitude(), l.getAccuracy(),
                    l.getExtras() == null ? null : l.getExtras().getString("networkLocationType"), l.getTime()));
            // The interval comes from the system property start.interval and defaults to 10000 ms.
            // The provider raises shorter values to 10000.
            provider.setRequest(request(Long.getLong("start.interval", 10000L)), new WorkSource());
            // start.seconds defaults to 45, so the looper runs for 45000 ms.
            runMainLooper(Long.getLong("start.seconds", 45L) * 1000);
            // The empty request stops updates before the unbind and destroy release the provider's
            // receivers and its SpService connection.
            provider.setRequest(request(), new WorkSource());
            controller.unbind().destroy();
        } finally {
            // Runs even when an earlier step throws, so the server never outlives the run.
            server.stop();
        }
    }
}
