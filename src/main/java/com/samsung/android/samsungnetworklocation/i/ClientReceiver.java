/*
 * Pairs a service-status callback with a Handler. As a binder death recipient, it turns the death
 * of the callback's process into a message on that handler, so cleanup runs on the handler's
 * thread instead of the binder thread. Equality and hash compare both fields by value, so two
 * receivers built from the same callback and handler are equal.
 */
package com.samsung.android.samsungnetworklocation.i;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.samsung.android.samsungnetworklocation.IServiceStatusCallback;

import kotlin.jvm.internal.Intrinsics;

public final class ClientReceiver implements IBinder.DeathRecipient {
  private final IServiceStatusCallback callback;
  private final Handler handler;

  /**
   * Both checks throw before any field is assigned, so the fields are non-null once construction
   * succeeds.
   */
  public ClientReceiver(IServiceStatusCallback iServiceStatusCallback, Handler handler) {
    Intrinsics.checkParameterIsNotNull(iServiceStatusCallback, "statusCallback");
    Intrinsics.checkParameterIsNotNull(handler, "handler");
    this.callback = iServiceStatusCallback;
    this.handler = handler;
  }

  public final IServiceStatusCallback getCallback() {
    return this.callback;
  }

  @Override
  public void binderDied() {
    synchronized (this) {
      Message message = Message.obtain();
      // A what of 0 marks a status-callback death, while LocationReceiver uses 1; obj carries the
      // dead callback, so the handler can tell which client went away.
      message.what = 0;
      message.obj = this.callback;
      this.handler.sendMessage(message);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this != obj) {
      if (!(obj instanceof ClientReceiver)) {
        return false;
      }
      ClientReceiver clientReceiver = (ClientReceiver) obj;
      if (!Intrinsics.areEqual(this.callback, clientReceiver.callback) || !Intrinsics.areEqual(this.handler, clientReceiver.handler)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    IServiceStatusCallback iServiceStatusCallback = this.callback;
    int handlerHash = 0;
    // The result is 31 × callback hash + handler hash, which agrees with equals because equals
    // compares the same two fields.
    int hashCode = (iServiceStatusCallback != null ? iServiceStatusCallback.hashCode() : 0) * 31;
    Handler handler = this.handler;
    if (handler != null) {
      handlerHash = handler.hashCode();
    }
    return hashCode + handlerHash;
  }

  @Override
  public String toString() {
    return "SpClientReceiver(statusCallback=" + this.callback + ", handler=" + this.handler + ")";
  }
}
