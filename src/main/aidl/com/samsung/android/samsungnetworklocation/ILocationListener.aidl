package com.samsung.android.samsungnetworklocation;

import android.location.Location;

interface ILocationListener {
    void onLocationChanged(in Location location);
}
