/*
 * Tests the encrypted position database through its companion object: rows saved, kept across an
 * app reset, trimmed by age and by count, and rebuilt when its stored key cannot be used. The key
 * blob is kept in the snlp_position preferences under PREF_KEY, so a test can check it or
 * overwrite it directly. Every database call runs through TestHost.background, and reads go
 * through keysAfter, which returns the stored wifi keys sorted so that assertions do not depend on
 * query order.
 */
package com.samsung.android.samsungnetworklocation.module.database.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.SharedPreferences;

import com.samsung.android.samsungnetworklocation.TestHost;
import com.samsung.android.samsungnetworklocation.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionDatabaseTest {
    private static final PositionDatabase.PositionDatabaseCompanion DB = PositionDatabase.companion;
    /**
     * Holds the blob that must unlock the database again after a reset; overwriting it with a
     * value that is too short makes that key unusable.
     */
    private static final String PREF_KEY = "iv_and_encrypted_key_snlp_position";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The keystore is installed before the reset because one test deletes the AndroidKeyStore
        // entry that protects the database key.
        Start.installKeystore();
        TestHost.resetApp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("snlp_position", 0);
    }

    @Test
    public void rowsOutliveTheProcessUnderTheKeptKey() throws Exception {
        save("aabbccddeeff", 100);
        assertNotNull(prefs.getString(PREF_KEY, null));
        TestHost.resetApp();
        // After resetApp the database is opened again using only the kept blob, so reading the row
        // back shows that the same key was recovered.
        assertEquals(List.of("aabbccddeeff"), keysAfter(() -> { }));
    }

    @Test
    public void trimsByTimestampAndByLowestIdThenVacuums() throws Exception {
        long[] times = {500, 100, 300, 200, 400};
        for (int i = 0; i < times.length; i++) {
            // key0 to key4 get timestamps 500, 100, 300, 200 and 400, so timestamp order differs
            // from insertion order.
            save("key" + i, times[i]);
        }
        // Only key1, with timestamp 100, goes; key3, with timestamp exactly 200, stays, so the cut
        // is strictly older than the bound.
        assertEquals(List.of("key0", "key2", "key3", "key4"), keysAfter(() -> DB.trimOlderThan(app, 200)));
        // Of key0, key2, key3 and key4, the two with the lowest ids go, although key0 has the
        // newest timestamp (500); two rows remain.
        assertEquals(List.of("key3", "key4"), keysAfter(() -> DB.trimOldest(app, 2)));
        // Vacuum must change no rows.
        assertEquals(List.of("key3", "key4"), keysAfter(() -> DB.vacuum(app)));
    }

    @Test
    public void unusableKeyDropsTheDatabaseAndMakesANewKey() throws Exception {
        save("aabbccddeeff", 100);
        TestHost.resetApp();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the keystore entry leaves the saved blob impossible to decrypt, which is the
        // first of the two unusable-key cases.
        keyStore.deleteEntry("com.samsung.android.snlp_position_securekey");
        assertEmptyAndWorking("001122334455");
        TestHost.resetApp();
        prefs.edit().putString(PREF_KEY, "AAAA").commit();        // a blob too short to hold a key
        assertEmptyAndWorking("665544332211");
    }

    private void assertEmptyAndWorking(String key) throws Exception {
        // The old rows must be gone, not half readable: a count of 0 shows the database was
        // dropped and created again.
        assertEquals(0, (int) TestHost.background(() -> DB.getCount(app)));
        save(key, 200);
        // Saving and reading under the new key proves the rebuilt database works, not merely that
        // it is empty.
        assertEquals(List.of(key), keysAfter(() -> { }));
    }

    /** Runs the work off the main thread and returns the stored keys, sorted. */
    private List<String> keysAfter(Runnable work) throws Exception {
        return TestHost.background(() -> {
            work.run();
            List<String> keys = new ArrayList<>();
            // Only rows of type wifi are listed, and every test here saves that type.
            for (PositionItem item : DB.getPositionsByType(app, "wifi", 100)) {
                keys.add(item.getDbKey());
            }
            Collections.sort(keys);
            return keys;
        });
    }

    private void save(String key, long time) throws Exception {
        PositionItem item = new PositionItem();
        item.setDbKey(key);
        item.setType("wifi");
        item.setTimestamp(time);
        TestHost.background(() -> {
            DB.savePosition(app, item);
            return null;
        });
    }
}
