/*
 * Applies the same death-notification pattern to a location listener. When the listener's process
 * dies, a message with what 1 and the listener as obj is posted to the handler. Equality and hash
 * use both fields, as in ClientReceiver.
 */
package com.samsung.android.samsungnetworklocation.i;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.samsung.android.samsungnetworklocation.ILocationListener;

import kotlin.jvm.internal.Intrinsics;

public final class LocationReceiver implements IBinder.DeathRecipient {
  private final ILocationListener listener;
  private final Handler handler;

  public LocationReceiver(ILocationListener iLocationListener, Handler handler) {
    Intrinsics.checkParameterIsNotNull(iLocationListener, "listener");
    Intrinsics.checkParameterIsNotNull(handler, "handler");
    this.listener = iLocationListener;
    this.handler = handler;
  }

  /**
   * UpdateManager reads the listener through this getter, both to deliver locations and to unlink
   * from its binder.
   */
  public final ILocationListener getListener() {
    return this.listener;
  }

  @Override
  public void binderDied() {
    synchronized (this) {
      Message message = Message.obtain();
      // A what of 1 tells a listener death apart from ClientReceiver's 0 when both post to the
      // same handler.
      message.what = 1;
      message.obj = this.listener;
      this.handler.sendMessage(message);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this != obj) {
      if (!(obj instanceof LocationReceiver)) {
        return false;
      }
      LocationReceiver locationReceiver = (LocationReceiver) obj;
      if (!Intrinsics.areEqual(this.listener, locationReceiver.listener) || !Intrinsics.areEqual(this.handler, locationReceiver.handler)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    ILocationListener iLocationListener = this.listener;
    int handlerHash = 0;
    // The result is 31 × listener hash + handler hash, matching the two fields that equals
    // compares.
    int hashCode = (iLocationListener != null ? iLocationListener.hashCode() : 0) * 31;
    Handler handler = this.handler;
    if (handler != null) {
      handlerHash = handler.hashCode();
    }
    return hashCode + handlerHash;
  }

  @Override
  public String toString() {
    return "SpLocationReceiver(listener=" + this.listener + ", handler=" + this.handler + ")";
  }
}
