/*
 * Checks that the key for the sak is missing after an app reset, and that generating it runs in
 * the background and makes isSakAvaliable true, polled for up to 10 seconds.
 */
package com.samsung.android.samsungnetworklocation.module.positioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.samsungnetworklocation.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkHandleTest {
    @Before
    public void setUp() throws Exception {
        TestHost.resetApp();
    }

    @Test
    public void sakKeyGenerationMakesSakAvailable() throws Exception {
        assertFalse(NetworkHandle.INSTANCE.isSakAvaliable());
        NetworkHandle.INSTANCE.sakCertKeyGenerate();
        TestHost.waitUntil(10_000, NetworkHandle.INSTANCE::isSakAvaliable);
        assertTrue(NetworkHandle.INSTANCE.isSakAvaliable());
    }
}
