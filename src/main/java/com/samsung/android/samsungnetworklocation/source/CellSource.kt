/*
 * Returns the device's current cell information as a Single, and fails with an error when
 * ACCESS_FINE_LOCATION is not granted.
 */
package com.samsung.android.samsungnetworklocation.source

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import io.reactivex.Single

object CellSource {
    @SuppressLint("CheckResult")
    fun scanCells(context: Context): Single<List<CellInfo>> {
        context.applicationContext.let { appContext ->
            val permission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                SnlpLogger.error("[SNLP]CellSource", "No Cellscan Permission")
                return Single.error(Throwable("No Permission"))
            }
            SnlpLogger.debug("[SNLP]CellSource", "ACCESS_FINE_LOCATION")
            val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Single.just reads allCellInfo at once, when scanCells is called, not on
            // subscription. A null result becomes an empty list.
            return Single.just(telephonyManager.allCellInfo ?: emptyList())
        }
    }
}
