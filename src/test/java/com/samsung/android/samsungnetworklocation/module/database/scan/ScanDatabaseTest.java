/*
 * Checks what a debug scan dump writes to the Scan table: one cell row followed by one row per
 * scanned wifi, all under the request serial number and the timestamp of the handle. store builds
 * an InputHandle the same way the app does and writes it from a background thread. rows reads the
 * table back in id order as pipe-joined strings.
 */
package com.samsung.android.samsungnetworklocation.module.database.scan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.wifi.ScanResult;

import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;
import com.samsung.android.samsungnetworklocation.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanDatabaseTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Start.installKeystore();
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storesTheCellRowAndEveryScannedWifi() throws Exception {
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 22; i++) {                             // more than SNLP_MAX_WIFI_FOR_REQ 20
            // Entry i gets BSSID suffix 21 minus i, level -61 plus i and frequency 2412 plus i, so
            // the last one (ap21, suffix 00, -40, 2433) is the strongest and shares its BSSID with
            // the repeat added below.
            scan.add(Start.wifi(String.format("aa:bb:cc:00:00:%02x", 21 - i), -61 + i, 2412 + i, "ap" + i));
        }
        scan.add(Start.wifi("aa:bb:cc:00:00:00", -90, 5180, "again"));  // a repeated BSSID
        long t = store(7, scan);
        List<String> rows = rows();
        // 24 rows are 1 cell row, 22 wifis and the repeat, so neither the 20-wifi request limit
        // nor the duplicate BSSID drops any row.
        assertEquals(24, rows.size());
        // The cell row keeps its fields in the ssid column as text, with mnc "05" written as 5,
        // and stores 0 for level and frequency.
        assertEquals("7|" + t + "|CELL|450,5,1234,7,1300,11|0|0", rows.get(0));   // mcc,mnc,gci,pci,fcn,tac
        assertEquals("7|" + t + "|aa:bb:cc:00:00:00|ap21|-40|2433", rows.get(1)); // strongest first
        // Row 22 is ap0 at -61, the weakest of the 22, so levels descend from row 1 to row 22.
        assertEquals("7|" + t + "|aa:bb:cc:00:00:15|ap0|-61|2412", rows.get(22));
        assertEquals("7|" + t + "|aa:bb:cc:00:00:00|again|-90|5180", rows.get(23));
    }

    /** Stores the scan of a handle built as the app builds it, and returns the handle's time. */
    private long store(int sn, List<ScanResult> scan) throws Exception {
        InputHandle handle = InputHandle.Companion.build().addReqSn(sn)
                .addCellInfo(List.of(Start.lteCell("450", "05", 11, 1300, 1234, 7))).addWifiInfo(app, scan);
        TestHost.background(() -> {
            // The handle is passed as its own argument; the write touches the database, so it runs
            // off the main thread.
            handle.updateScanInfoForDebug(app, handle);
            return null;
        });
        // Every row carries this timestamp, so returning it lets the expected strings be built
        // exactly.
        return handle.getTimestamp();
    }

    private static List<String> rows() throws Exception {
        return TestHost.background(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = ScanDatabase.getInstance().getOpenHelper().getReadableDatabase()
                    .query("SELECT sn, timestamp, bssid, ssid, level, freq FROM Scan ORDER BY id")) {
                while (c.moveToNext()) {
                    rows.add(c.getInt(0) + "|" + c.getLong(1) + "|" + c.getString(2) + "|" + c.getString(3)
                            + "|" + c.getInt(4) + "|" + c.getInt(5));
                }
            }
            return rows;
        });
    }
}
