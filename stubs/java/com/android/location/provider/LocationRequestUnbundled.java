// Stand-in for the platform's location-provider library (com.android.location.provider); see
// LocationProviderBase.
package com.android.location.provider;

/** One client's request, as the system hands it on to a provider. */
public final class LocationRequestUnbundled {
    private final long interval;

    public LocationRequestUnbundled(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "LocationRequest[interval=" + interval + "]";
    }
}
