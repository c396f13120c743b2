// Stand-in for the platform's location-provider library (com.android.location.provider), which no
// registry serves and android-all lacks; written from its callers, not the platform's code.
package com.android.location.provider;

import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.WorkSource;

/**
 * Base of a location provider. The system's side holds the binder that getBinder returns: it hands
 * the provider requests through it and sees each reported location and the allowed state.
 */
public abstract class LocationProviderBase {
    private final ProviderBinder binder = new ProviderBinder();
    private volatile LocationListener listener;
    private volatile boolean allowed;

    public LocationProviderBase(String tag, ProviderPropertiesUnbundled properties) {
    }

    public IBinder getBinder() {
        return binder;
    }

    public void reportLocation(Location location) {
        LocationListener current = listener;
        if (current != null) {
            current.onLocationChanged(location);
        }
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public abstract void onSetRequest(ProviderRequestUnbundled request, WorkSource source);

    /** The system's side of the provider. */
    public final class ProviderBinder extends Binder {
        public void setLocationListener(LocationListener listener) {
            LocationProviderBase.this.listener = listener;
        }

        public void setRequest(ProviderRequestUnbundled request, WorkSource source) {
            onSetRequest(request, source);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
