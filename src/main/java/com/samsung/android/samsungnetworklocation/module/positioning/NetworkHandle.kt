/*
 * Builds the Retrofit clients used for positioning requests and answers simple connectivity
 * questions. getRetrofitClient picks between a default OkHttp client and one that presents Android
 * Keystore keys over TLS and trusts the system CA store. The choice rests on a resource flag, the
 * shared isSakAvaliable flag, the build type and the warranty bit property. sakCertKeyGenerate
 * sets that flag later, on an IO thread, once an attested RSA key exists under ALIAS. A client
 * built before that finishes sees the flag as false. Every client gets RxJava2 call adapters and
 * scalar-then-Jackson converters.
 */
package com.samsung.android.samsungnetworklocation.module.positioning

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Process
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.samsung.android.samsungnetworklocation.R
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import com.samsung.android.security.keystore.AttestParameterSpec
import com.samsung.android.security.keystore.AttestationUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.security.KeyStore
import java.security.ProviderException
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NetworkHandle {

    private const val TAG = "[SNLP]NetworkHandle"
    private const val ALIAS = "com.samsung.android.snlp_sak"
    /**
     * Shared flag written by the sakCertKeyGenerate subscriber and read by getRetrofitClient. It
     * stays false until that subscriber succeeds and goes back to false after any exception it
     * catches.
     */
    var isSakAvaliable = false

    /**
     * True whenever the system reports an active default network, whether or not it has working
     * internet. A missing connectivity service gives false.
     */
    fun checkNetworkState(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = connMgr?.activeNetwork
        return activeNetwork != null
    }

    /**
     * Fallback client with no client certificate, default TLS settings and BASIC logging of
     * request and response lines.
     */
    private fun getOkHttpClient(): OkHttpClient {

        val okHttpClient: OkHttpClient.Builder = OkHttpClient.Builder()
        val interceptor = HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        okHttpClient.addInterceptor(interceptor)
        return okHttpClient.build()
    }

    /**
     * Reads a system property by reflection on SystemProperties.get(String). Any exception, such
     * as a missing class or method, yields an empty string.
     */
    private fun getSystemProperty(key: String): String {
        var value = ""
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            value = get.invoke(c, key) as String
        } catch (ignored: Exception) {
        }
        return value
    }

    fun getRetrofitClient(context: Context, url: String): Retrofit {

        // Tags sockets opened by the calling thread with its thread id, so their traffic is
        // counted under that tag.
        TrafficStats.setThreadStatsTag(Process.myTid())
        SnlpLogger.secureError(
            TAG,
            "USE_SAK=${context.resources.getBoolean(R.bool.USE_SAK)}, mIsSakAvaliable=${isSakAvaliable}"
        )

        val builder = Retrofit.Builder()
        builder.baseUrl(url)

        val okClient = if (context.resources.getBoolean(R.bool.USE_SAK)) {
            // Because of short-circuiting, isWarrant is read only when the flag is false and the
            // build type is eng. The default client is chosen only for an eng build without SAK
            // whose warranty bit starts with "0".
            if (isSakAvaliable || "eng" != android.os.Build.TYPE || !isWarrant()) {
                // Load the auth key and cert chain from the Android Keystore
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                // A null password is passed, and key material comes from this app's Android
                // Keystore entries.
                kmfactory.init(keyStore, null);
                val keyManagers: Array<KeyManager> = kmfactory.keyManagers

                // Load the system CA store
                val caStore = KeyStore.getInstance("AndroidCAStore")
                caStore.load(null)
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(caStore)
                val trustManagers: Array<TrustManager> = tmf.trustManagers

                // Create an SSLSocketFactory for OkHttpClient
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(keyManagers, trustManagers, null)

                val sslSocketFactory = sslContext.socketFactory

                // TLS sockets need an X509 trust manager
                val x509TrustManager = trustManagers[0] as X509TrustManager

                // Create an OkHttpClient that uses all of the above
                val loggingInterceptor = HttpLoggingInterceptor()
                // Full bodies are logged only when secure logging is on; otherwise nothing is
                // logged.
                loggingInterceptor.level =
                    if (SnlpLogger.isSecureLogEnabled()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

                val okClient = OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, x509TrustManager)
                    .addInterceptor(loggingInterceptor).build()
                okClient
            } else {
                getOkHttpClient()
            }
        } else {
            getOkHttpClient()
        }
        builder.client(okClient)
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Scalars must come before Jackson: Retrofit uses the first converter that accepts a type,
        // and Jackson accepts every type; Jackson reads the reply by the names ParseJson declares.
        builder.addConverterFactory(ScalarsConverterFactory.create())
        builder.addConverterFactory(JacksonConverterFactory.create())
        return builder.build()
    }

    /**
     * A missing setting is read as 0, which reports airplane mode as off.
     */
    fun isAirplaneModeOn(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    /**
     * False when the service is not a ConnectivityManager, there is no active network, or the
     * active network lacks the Wi-Fi transport.
     */
    fun isWifiConnected(context: Context): Boolean {
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        var capabilities: NetworkCapabilities? = null
        if (conMgr is ConnectivityManager) {
            capabilities = conMgr.getNetworkCapabilities(conMgr.activeNetwork)
        }
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * True only when the property starts with "0": a value of "0" gives true and "1" gives false.
     */
    fun isWarrant(): Boolean {
        val warrantResult = getSystemProperty("ro.boot.warranty_bit")
        SnlpLogger.secureError(TAG, "warranty_bit[ $warrantResult ]")
        return warrantResult.startsWith("0")
    }

    /**
     * Returns at once; the Disposable is dropped, so the work cannot be cancelled and
     * isSakAvaliable may still hold its old value.
     */
    @SuppressLint("CheckResult")
    fun sakCertKeyGenerate() {
        // Emits a factory for the attestation spec; it is invoked only when a new key pair is needed
        Observable.just {
            SnlpLogger.debug(TAG, "@CertKeyGenerate1")
            // Set the key parameters and other certificate details.
            val builder = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN
            );
            builder.setDigests(
                KeyProperties.DIGEST_NONE,
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA512
            )
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)

            val spec = builder.build();
            val challenge = "152542".toByteArray();

            // Wraps the RSA key spec for AttestationUtils under the same ALIAS, together with the
            // challenge bytes.
            val params = AttestParameterSpec.Builder(
                ALIAS,
                challenge
            ).setAlgorithm(KeyProperties.KEY_ALGORITHM_RSA).setKeyGenParameterSpec(spec)
                .setDeviceAttestation(false).build();
            params
        }.observeOn(Schedulers.io()).subscribe { factory ->
            try {
                SnlpLogger.debug(TAG, "@CertKeyGenerate2")
                val helper = AttestationUtils();

                var needNewKey = false

                val key = helper.getKey(ALIAS)
                // On eng builds a new key pair is generated on every call, even when one already
                // exists.
                if (key == null || "eng" == android.os.Build.TYPE) {
                    needNewKey = true
                }

                if (needNewKey) {
                    SnlpLogger.debug(TAG, "gnerate new key pair")
                    helper.generateKeyPair(factory()) // Attest specification
                }
                // The chain is not kept. The flag is set only if this call and the key steps
                // return without throwing.
                helper.getCertificateChain(ALIAS);

                isSakAvaliable = true
            } catch (e: IllegalArgumentException) {
                SnlpLogger.debug(TAG, "SAK is unavaliable")
                e.printStackTrace();
                isSakAvaliable = false
            } catch (e: ProviderException) {
                SnlpLogger.debug(TAG, "SAK is unavaliable")
                e.printStackTrace();
                isSakAvaliable = false
            } catch (e: NullPointerException) {
                SnlpLogger.debug(TAG, "SAK is unavaliable")
                e.printStackTrace();
                isSakAvaliable = false
            }
        }
    }
}
