// Stand-in for the platform's location-provider library (com.android.location.provider); see
// LocationProviderBase.
package com.android.location.provider;

/** A provider's declared properties; the stand-in system reads none of them. */
public final class ProviderPropertiesUnbundled {
    private ProviderPropertiesUnbundled() {
    }

    public static ProviderPropertiesUnbundled create(boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        return new ProviderPropertiesUnbundled();
    }
}
