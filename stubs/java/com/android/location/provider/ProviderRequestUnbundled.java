// Stand-in for the platform's location-provider library (com.android.location.provider); see
// LocationProviderBase.
package com.android.location.provider;

import java.util.List;

/** What the system asks of a provider: whether to report, and the requests behind it. */
public final class ProviderRequestUnbundled {
    private final boolean reportLocation;
    private final List<LocationRequestUnbundled> locationRequests;

    public ProviderRequestUnbundled(boolean reportLocation, List<LocationRequestUnbundled> locationRequests) {
        this.reportLocation = reportLocation;
        this.locationRequests = locationRequests;
    }

    public boolean getReportLocation() {
        return reportLocation;
    }

    public List<LocationRequestUnbundled> getLocationRequests() {
        return locationRequests;
    }

    @Override
    public String toString() {
        return "ProviderRequest[reportLocation=" + reportLocation + ", " + locationRequests + "]";
    }
}
