/*
 * Declares a component contract: a builder that takes an Android Context and builds a component
 * able to inject the application object.
 */
package com.samsung.android.samsungnetworklocation.injection;

import android.content.Context;

import com.samsung.android.samsungnetworklocation.SamsungNetworkLocationApplication;

public interface AppComponent {

    public interface Builder {
        AppComponent build();

        Builder setContext(Context context);
    }

    void inject(SamsungNetworkLocationApplication samsungNetworkLocationApplication);
}
