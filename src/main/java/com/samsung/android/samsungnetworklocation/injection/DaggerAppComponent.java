/*
 * Implements the component through a private builder. Callers get a builder from builder(), supply
 * a Context with setContext, then call build, which refuses to continue if no Context was stored.
 * The component instance keeps no state, and its inject method has an empty body.
 */
package com.samsung.android.samsungnetworklocation.injection;

import android.content.Context;

import com.samsung.android.samsungnetworklocation.SamsungNetworkLocationApplication;

import dagger.internal.Preconditions;

public final class DaggerAppComponent implements AppComponent {
    private DaggerAppComponent(Context context) {
    }

    public static AppComponent.Builder builder() {
        return new BuilderImpl();
    }

    @Override // com.samsung.android.samsungnetworklocation.injection.AppComponent
    public void inject(SamsungNetworkLocationApplication samsungNetworkLocationApplication) {
    }

    private static final class BuilderImpl implements AppComponent.Builder {
        private Context context;

        @Override // com.samsung.android.samsungnetworklocation.injection.AppComponent.Builder
        public AppComponent.Builder setContext(Context context) {
            // Delegates to storeContext so the null check lives in one place, and returns the
            // builder for chaining.
            storeContext(context);
            return this;
        }

        @Override // com.samsung.android.samsungnetworklocation.injection.AppComponent.Builder
        public AppComponent build() {
            // Throws if setContext was never called, so the constructor never receives an unset
            // Context.
            Preconditions.checkBuilderRequirement(this.context, Context.class);
            return new DaggerAppComponent(this.context);
        }

        public BuilderImpl storeContext(Context context) {
            // A null Context fails here with a NullPointerException, before anything is stored.
            Preconditions.checkNotNull(context);
            this.context = context;
            return this;
        }
    }
}
