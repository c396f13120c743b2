/*
 * Static helpers that write the caller's tag and message to android.util.Log, with prefix() placed
 * before each message. Info, warn and error always write. Debug writes only when isDebugEnabled
 * holds, and secureError writes only when isSecureLogEnabled holds, which returns false here.
 * Callers also reach the static methods through the instance field.
 */
package com.samsung.android.samsungnetworklocation.h;

import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class SnlpLogger {
  public static final SnlpLogger instance = new SnlpLogger();

  private SnlpLogger() {}

  /**
   * Every logging method places this before the message text.
   */
  private static String prefix() {
    return "";
  }

  /**
   * Debug output appears on "eng" builds, or when the "snlp" tag is loggable at Log.DEBUG.
   */
  private static boolean isDebugEnabled() {
    // The check runs on every call, so a change to the tag's log level at run time takes effect on
    // the next debug message.
    return Intrinsics.areEqual("eng", Build.TYPE) || Log.isLoggable("snlp", Log.DEBUG);
  }

  public static boolean isSecureLogEnabled() {
    return false;
  }

  public static void debug(String tag, String message) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    Intrinsics.checkParameterIsNotNull(message, "message");
    if (isDebugEnabled()) {
      Log.d(tag, prefix() + message);
    }
  }

  public static void error(String tag, String message) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    Intrinsics.checkParameterIsNotNull(message, "message");
    Log.e(tag, prefix() + message);
  }

  public static void info(String tag, String message) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    Intrinsics.checkParameterIsNotNull(message, "message");
    Log.i(tag, prefix() + message);
  }

  public static void secureError(String tag, String message) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    Intrinsics.checkParameterIsNotNull(message, "message");
    if (isSecureLogEnabled()) {
      // The "[SECURE_LOG]" marker follows the prefix, so these lines can be picked out of the
      // error log.
      Log.e(tag, prefix() + "[SECURE_LOG] " + message);
    }
  }

  public static void warn(String tag, String message) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    Intrinsics.checkParameterIsNotNull(message, "message");
    Log.w(tag, prefix() + message);
  }
}
