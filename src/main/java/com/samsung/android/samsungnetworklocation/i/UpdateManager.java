/*
 * Drives periodic location reporting to a single client. It keeps at most one status-callback
 * receiver and one location receiver, each linked to the death of its binder. startUpdates runs an
 * RxJava interval on the io scheduler. On each tick it either starts a request through
 * updateSnlpLocation, which blocks on the locator, or, while a request is still running, resends
 * the last location. The volatile updating flag chooses between these cases; reset,
 * removeLocationReceiver and unlinkBinders clear the flag and dispose both subscriptions.
 * lastLocation is shared between the tick thread and the result thread and is accessed inside
 * blocks synchronised on the current Location object.
 */
package com.samsung.android.samsungnetworklocation.i;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.android.samsungnetworklocation.ILocationListener;
import com.samsung.android.samsungnetworklocation.IServiceStatusCallback;
import com.samsung.android.samsungnetworklocation.snlp.SnlpLocator;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public final class UpdateManager {
  /**
   * volatile, so an instance written under the Factory lock is visible to threads that call
   * getInstance without that lock.
   */
  private static volatile UpdateManager instance;
  public static final Factory factory = new Factory();
  private ClientReceiver clientReceiver;
  /**
   * Starts with provider "network" and no extras, so a resend before the first result fills it
   * with the zero-position placeholder.
   */
  private Location lastLocation = new Location("network");
  private Disposable locationDisposable;
  private LocationReceiver locationReceiver;
  private Disposable intervalDisposable;
  /**
   * Read on the interval thread and written from the result, error and client-facing paths, so
   * volatile makes each write visible to the next tick.
   */
  private volatile boolean updating;

  public static final class Factory {
    private Factory() {
    }

    /**
     * The lock on the Factory object makes concurrent first calls create a single UpdateManager;
     * every later call returns that same object.
     */
    public final synchronized UpdateManager getInstance() {
      UpdateManager updateManager;
      updateManager = UpdateManager.getInstance();
      if (updateManager == null) {
        updateManager = new UpdateManager();
        UpdateManager.setInstance(updateManager);
      }
      return updateManager;
    }
  }

  public static final UpdateManager getInstance() {
    return instance;
  }

  /**
   * These static accessors let the anonymous consumers inside startUpdates read and replace the
   * private fields.
   */
  public static final Disposable getLocationDisposable(UpdateManager updateManager) {
    return updateManager.locationDisposable;
  }

  public static final Location getLastLocation(UpdateManager updateManager) {
    return updateManager.lastLocation;
  }

  public static final void setInstance(UpdateManager updateManager) {
    instance = updateManager;
  }

  public static final void setLocationDisposable(UpdateManager updateManager, Disposable disposable) {
    updateManager.locationDisposable = disposable;
  }

  public static final void setLastLocation(UpdateManager updateManager, Location location) {
    updateManager.lastLocation = location;
  }

  public final ClientReceiver addClientReceiver(IServiceStatusCallback iServiceStatusCallback, Handler handler) {
    Intrinsics.checkParameterIsNotNull(iServiceStatusCallback, "callback");
    Intrinsics.checkParameterIsNotNull(handler, "handler");
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@addClientReceiver callback:" + iServiceStatusCallback + ", handle:" + handler);
    // Only the first callback is kept: a later call with a different callback returns the existing
    // receiver unchanged.
    if (this.clientReceiver == null) {
      this.clientReceiver = new ClientReceiver(iServiceStatusCallback, handler);
      // If the callback's binder is already dead, the receiver is dropped and null is returned, so
      // callers must handle null.
      if (!linkToDeath(iServiceStatusCallback.asBinder(), this.clientReceiver)) {
        this.clientReceiver = null;
      }
    }
    return this.clientReceiver;
  }

  public final LocationReceiver addLocationReceiver(ILocationListener iLocationListener, Handler handler) {
    Intrinsics.checkParameterIsNotNull(iLocationListener, "listener");
    Intrinsics.checkParameterIsNotNull(handler, "handler");
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@addLocationReceiver listener:" + iLocationListener + ", handle:" + handler);
    // As with the client receiver, only the first listener is kept, and a dead binder makes this
    // return null.
    if (this.locationReceiver == null) {
      this.locationReceiver = new LocationReceiver(iLocationListener, handler);
      if (!linkToDeath(iLocationListener.asBinder(), this.locationReceiver)) {
        this.locationReceiver = null;
      }
    }
    return this.locationReceiver;
  }

  /**
   * Links the receiver to the binder's death; false when the binder is already dead.
   */
  private static boolean linkToDeath(IBinder binder, IBinder.DeathRecipient recipient) {
    try {
      // Flags 0; after this, the binder's death calls the recipient's binderDied.
      binder.linkToDeath(recipient, 0);
      return true;
    } catch (RemoteException e) {
      SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(e));
      return false;
    }
  }

  /**
   * Drops both receivers without calling unlinkToDeath, so a later death of those binders still
   * posts to their handlers; unlinkBinders is the method that unlinks.
   */
  public final void reset() {
    this.clientReceiver = null;
    this.locationReceiver = null;
    Disposable intervalDisposable = this.intervalDisposable;
    if (intervalDisposable != null) {
      intervalDisposable.dispose();
    }
    this.intervalDisposable = null;
    Disposable locationDisposable = this.locationDisposable;
    if (locationDisposable != null) {
      locationDisposable.dispose();
    }
    this.locationDisposable = null;
    setRunningState(false);
  }

  public final ClientReceiver getClientReceiver() {
    return this.clientReceiver;
  }

  public final LocationReceiver getLocationReceiver() {
    return this.locationReceiver;
  }

  public final boolean isUpdating() {
    return this.updating;
  }

  public final void removeLocationReceiver(ILocationListener iLocationListener) {
    Intrinsics.checkParameterIsNotNull(iLocationListener, "listener");
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@removeLocationReceiver listener:" + iLocationListener + ", locationReceiver:" + this.locationReceiver);
    LocationReceiver currentLocationReceiver = this.locationReceiver;
    if (currentLocationReceiver != null) {
      try {
        // unlinkToDeath throws NoSuchElementException when the recipient is not linked; catching
        // it lets the rest of the cleanup run.
        currentLocationReceiver.getListener().asBinder().unlinkToDeath(currentLocationReceiver, 0);
      } catch (NoSuchElementException e) {
        SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(e));
      }
    }
    // The listener argument is only logged; whichever receiver is current is removed, whether or
    // not it wraps that listener.
    this.locationReceiver = null;
    // Stops both the tick stream and any running request, so no further reports reach the removed
    // listener.
    Disposable intervalDisposable = this.intervalDisposable;
    if (intervalDisposable != null) {
      intervalDisposable.dispose();
    }
    this.intervalDisposable = null;
    Disposable locationDisposable = this.locationDisposable;
    if (locationDisposable != null) {
      locationDisposable.dispose();
    }
    this.locationDisposable = null;
    setRunningState(false);
  }

  /**
   * Does nothing without a location receiver; a RemoteException from the listener, e.g. because
   * its client died, is logged, so a finished request still clears the running flag.
   */
  public final void sendReport(Location location) {
    Intrinsics.checkParameterIsNotNull(location, "location");
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@sendReport");
    LocationReceiver currentLocationReceiver = this.locationReceiver;
    if (currentLocationReceiver != null) {
      ILocationListener listener = currentLocationReceiver.getListener();
      if (listener != null) {
        try {
          listener.onLocationChanged(location);
        } catch (RemoteException e) {
          SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(e));
        }
      }
    }
  }

  /**
   * Every change to the updating flag goes through this method.
   */
  public final void setRunningState(boolean running) {
    this.updating = running;
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@setRunnungState: isUpdating " + this.updating);
  }

  /**
   * Unlike reset, this unlinks both receivers from their binders but leaves the receiver fields
   * set.
   */
  public final void unlinkBinders() {
    SnlpLogger.instance.debug("[SNLP]SpUpdateManager", "@unlinkBinders clientReceiver:" + this.clientReceiver + ", mLocationReceiver:" + this.locationReceiver);
    ClientReceiver currentClientReceiver = this.clientReceiver;
    if (currentClientReceiver != null) {
      IServiceStatusCallback callback = currentClientReceiver.getCallback();
      IBinder clientBinder = callback != null ? callback.asBinder() : null;
      if (clientBinder != null) {
        clientBinder.unlinkToDeath(currentClientReceiver, 0);
      }
    }
    LocationReceiver currentLocationReceiver = this.locationReceiver;
    if (currentLocationReceiver != null) {
      ILocationListener listener = currentLocationReceiver.getListener();
      IBinder locationBinder = listener != null ? listener.asBinder() : null;
      if (locationBinder != null) {
        locationBinder.unlinkToDeath(currentLocationReceiver, 0);
      }
    }
    Disposable intervalDisposable = this.intervalDisposable;
    if (intervalDisposable != null) {
      intervalDisposable.dispose();
    }
    this.intervalDisposable = null;
    Disposable locationDisposable = this.locationDisposable;
    if (locationDisposable != null) {
      locationDisposable.dispose();
    }
    this.locationDisposable = null;
    setRunningState(false);
  }

  /**
   * Disposing the previous interval first means repeated calls never leave two tick streams
   * running.
   */
  public final void startUpdates(final Context context, long intervalMillis) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Disposable previousInterval = this.intervalDisposable;
    if (previousInterval != null) {
      previousInterval.dispose();
    }
    // The first tick fires at once and then one every intervalMillis: with 1000, ticks arrive at
    // 0, 1000, 2000 ms and so on.
    this.intervalDisposable = Observable.interval(0, intervalMillis, TimeUnit.MILLISECONDS, Schedulers.io()).doOnError(new Consumer() {

      // Logs, clears the updating flag and rethrows.
      public final void logError(Throwable error) {
        SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(error));
        UpdateManager.this.setRunningState(false);
        throw new IllegalStateException(error);
      }

      @Override
      public void accept(Object obj) {
        logError((Throwable) obj);
      }
    }).subscribe(new Consumer<Long>() {

      @Override
      public final void accept(Long tick) throws RemoteException {
        // While a request runs, ticks do not start another. For example, with interval 1000 and a
        // request that takes 2500 ms, the ticks at 1000 and 2000 resend the last location, and the
        // tick at 3000 starts a new request.
        if (UpdateManager.this.isUpdating()) {
          // A request is still running: report the last known location, or an empty one if none is known.
          synchronized (UpdateManager.getLastLocation(UpdateManager.this)) {
            // The placeholder is applied only when extras are absent or empty; a location that
            // carries any extras is resent unchanged.
            if (UpdateManager.getLastLocation(UpdateManager.this).getExtras() == null || UpdateManager.getLastLocation(UpdateManager.this).getExtras().isEmpty()) {
              UpdateManager.getLastLocation(UpdateManager.this).setLatitude(0.0d);
              UpdateManager.getLastLocation(UpdateManager.this).setLongitude(0.0d);
              UpdateManager.getLastLocation(UpdateManager.this).setAccuracy(10000.0f);
              Bundle bundle = new Bundle();
              bundle.putString("networkLocationType", "none");
              UpdateManager.getLastLocation(UpdateManager.this).setExtras(bundle);
            }
            UpdateManager.this.sendReport(UpdateManager.getLastLocation(UpdateManager.this));
          }
          return;
        }
        // Setting the flag before the request starts makes the following ticks take the resend
        // branch.
        UpdateManager.this.setRunningState(true);
        // Disposes the earlier request's subscription before replacing it, so at most one request
        // result is delivered.
        if (UpdateManager.getLocationDisposable(UpdateManager.this) != null) {
          Disposable previousDisposable = UpdateManager.getLocationDisposable(UpdateManager.this);
          if (previousDisposable != null) {
            previousDisposable.dispose();
          }
        }
        // observeOn moves the blocking request to another io worker, so the interval thread stays
        // free and later ticks can still resend.
        UpdateManager.setLocationDisposable(UpdateManager.this, Observable.just(tick).observeOn(Schedulers.io()).map(new Function() {

          @Override
          public Object apply(Object obj) {
            return toLocation((Long) obj);
          }

          public final Location toLocation(Long tick) {
            Intrinsics.checkParameterIsNotNull(tick, "it");
            return UpdateManager.this.updateSnlpLocation(context);
          }
        }).doOnError(new Consumer() {

          public final void logError(Throwable error) {
            SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(error));
            // Clearing the flag on failure lets the next tick start a fresh request instead of
            // resending forever.
            UpdateManager.this.setRunningState(false);
            throw new IllegalStateException(error);
          }

          @Override
          public void accept(Object obj) {
            logError((Throwable) obj);
          }
        }).subscribe(new Consumer<Location>() {

          @Override
          public final void accept(Location location) throws RemoteException {
            synchronized (UpdateManager.getLastLocation(UpdateManager.this)) {
              // The result replaces lastLocation, so later resends report this fix.
              UpdateManager.setLastLocation(UpdateManager.this, location);
              UpdateManager.this.sendReport(UpdateManager.getLastLocation(UpdateManager.this));
            }
            // Cleared only after reporting, so the next tick starts a new request.
            UpdateManager.this.setRunningState(false);
          }
        }));
      }
    });
  }

  public final Location updateSnlpLocation(Context context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    // blockingGet holds this io thread until the locator finishes; ErrorMapper logs a failure and
    // throws again, so an error surfaces as an exception instead of a location.
    Location location = (Location) SnlpLocator.INSTANCE.requestLocation(context).onErrorReturn(ErrorMapper.instance).blockingGet();
    // Logged at warn level, so it shows even when debug output is off.
    SnlpLogger.instance.warn("[SNLP]SpUpdateManager", "snlpTime: " + location.getTime());
    return location;
  }
}
