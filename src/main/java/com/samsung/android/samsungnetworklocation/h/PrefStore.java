/*
 * Keeps small values in app-private SharedPreferences files chosen by the caller's prefName. Byte
 * arrays are stored as Base64 text under caller-chosen keys, an int is stored under "requestSn"
 * and a long under "versionCode". Every write goes through an editor and apply(), so the in-memory
 * value changes at once and the disk write happens in the background. createCipher and
 * loadKeyStore only supply crypto objects and turn their checked exceptions into RuntimeException;
 * no method here encrypts or decrypts.
 */
package com.samsung.android.samsungnetworklocation.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class PrefStore {
  /**
   * The class keeps no state of its own, so each call reads or writes the named preferences file
   * afresh.
   */
  public static final PrefStore instance = new PrefStore();

  private PrefStore() {}

  /**
   * Null passes through as null; text that is not valid Base64 makes Base64.decode throw
   * IllegalArgumentException.
   */
  private final byte[] decodeBase64(String encoded) {
    if (encoded == null) {
      return null;
    }
    // DEFAULT also reads the single-line form written by encodeBase64.
    return Base64.decode(encoded, Base64.DEFAULT);
  }

  private final String encodeBase64(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    // One line with no trailing newline.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /**
   * Within a process, Android returns the same SharedPreferences object for the same name, so
   * repeated calls here share one in-memory map.
   */
  private final SharedPreferences getPrefs(Context context, String prefName) {
    return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
  }

  public final void removeKey(Context context, String key, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(key, "key");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // Removing a key that is absent leaves the file unchanged.
    getPrefs(context, prefName).edit().remove(key).apply();
  }

  public final byte[] getEncryptedKey(Context context, String key, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(key, "key");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // A missing key yields null without any decoding; a value of another type stored under this
    // key makes getString throw ClassCastException.
    String string = getPrefs(context, prefName).getString(key, null);
    if (string == null) {
      return null;
    }
    return decodeBase64(string);
  }

  public final int getRequestSn(Context context, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // Returns 0 until putRequestSn has stored a value in this file.
    return getPrefs(context, prefName).getInt("requestSn", 0);
  }

  public final long getVersionCode(Context context, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // Returns 100000000 until putVersionCode has stored a value in this file.
    return getPrefs(context, prefName).getLong("versionCode", 100000000L);
  }

  public final Cipher createCipher() {
    try {
      // Each call returns a new, uninitialised Cipher; the caller must init it with a key and, for
      // CBC, an IV before use.
      return Cipher.getInstance("AES/CBC/PKCS7Padding");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (NoSuchPaddingException e) {
      throw new RuntimeException(e);
    }
  }

  public final KeyStore loadKeyStore() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // A KeyStore must be loaded before any entry can be read; the Android Keystore takes no
      // input stream, hence null.
      keyStore.load(null);
      return keyStore;
    } catch (KeyStoreException e) {
      throw new RuntimeException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (CertificateException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public final void putEncryptedKey(Context context, byte[] ivAndEncryptedKey, String key, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(ivAndEncryptedKey, "ivAndEncryptedKey");
    Intrinsics.checkParameterIsNotNull(key, "key");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // NO_WRAP keeps the whole array on one line, and decodeBase64 reads it back to the same bytes.
    getPrefs(context, prefName).edit().putString(key, encodeBase64(ivAndEncryptedKey)).apply();
  }

  public final void putRequestSn(Context context, int requestSn, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    // The remainder leaves non-negative values below Integer.MAX_VALUE unchanged and stores
    // Integer.MAX_VALUE itself as 0; a negative value keeps its sign, e.g. -5 stays -5.
    getPrefs(context, prefName).edit().putInt("requestSn", requestSn % Integer.MAX_VALUE).apply();
  }

  public final void putVersionCode(Context context, long versionCode, String prefName) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(prefName, "prefName");
    getPrefs(context, prefName).edit().putLong("versionCode", versionCode).apply();
  }
}
