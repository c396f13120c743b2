/*
 * Checks that the runtime creates the manifest's Application class, and that the resource values
 * the app reads resolve to the expected values. Then checks that the generated component builder
 * rejects a missing or null context.
 */
package com.samsung.android.samsungnetworklocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.res.Resources;

import com.samsung.android.samsungnetworklocation.injection.DaggerAppComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        // Clears singletons left behind by other test classes in the same JVM, so the assertions
        // see a fresh process.
        TestHost.resetApp();
    }

    /** Android creates the manifest's Application, and the resources the code reads resolve. */
    @Test
    public void manifestApplicationStartsAndReadsItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(SamsungNetworkLocationApplication.class, app.getClass());
        Resources res = app.getResources();
        assertFalse(res.getBoolean(R.bool.USE_SAK));
        // The development URL resource points at the local port that the positioning server
        // listens on in these runs.
        assertEquals("http://localhost:18080/", res.getString(R.string.DEV_EU_URL));
        assertEquals(1000, res.getInteger(R.integer.SNLP_MAX_POSITION_DB_SIZE));
    }

    /** The component the Application builds refuses to be built without a context. */
    @Test
    public void componentNeedsAContext() {
        // A missing context fails at build() and a null one already fails at setContext(). So
        // setContext must come before build(), as in the Application.
        assertThrows(IllegalStateException.class, () -> DaggerAppComponent.builder().build());
        assertThrows(NullPointerException.class, () -> DaggerAppComponent.builder().setContext(null));
    }
}
