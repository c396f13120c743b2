package com.samsung.android.samsungnetworklocation;

import android.location.Location;

import com.samsung.android.samsungnetworklocation.i.UpdateManager;
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase;
import com.samsung.android.samsungnetworklocation.module.database.scan.ScanDatabase;
import com.samsung.android.samsungnetworklocation.module.positioning.Estimate;
import com.samsung.android.samsungnetworklocation.module.positioning.NetworkHandle;
import com.samsung.android.samsungnetworklocation.snlp.SnlpLocator;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: Robolectric keeps the app's process-wide state between tests, and Room refuses its main thread. */
public final class TestHost {
    private TestHost() {
    }

    /** Clears the app's singletons, as a new process would have them. */
    public static void resetApp() throws Exception {
        setStatic(PositionDatabase.class, "instance", null);
        setStatic(Estimate.class, "dbExpiryCheckTime", 0L);
        ScanDatabase.setInstance(null);
        UpdateManager.setInstance(null);
        SnlpLocator.setLastLocation(SnlpLocator.INSTANCE, new Location("network"));
        SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, 0L);
        NetworkHandle.INSTANCE.setSakAvaliable(false);
    }

    /** Runs work on another thread and returns its result. */
    public static <T> T background(Callable<T> work) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get(60, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    /** Polls until the condition holds, failing after the given time. */
    public static void waitUntil(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
