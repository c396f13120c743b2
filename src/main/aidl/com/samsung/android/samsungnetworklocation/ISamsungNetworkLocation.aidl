package com.samsung.android.samsungnetworklocation;

import com.samsung.android.samsungnetworklocation.ILocationListener;
import com.samsung.android.samsungnetworklocation.IServiceStatusCallback;

interface ISamsungNetworkLocation {
    void connect(IServiceStatusCallback callback, String packageName);
    void disconnect(IServiceStatusCallback callback);
    void setEnabled(boolean enabled);
    boolean isEnabled();
    void requestLocationUpdates(int minTime, int minDistance, ILocationListener listener);
    void removeUpdates(ILocationListener listener);
}
