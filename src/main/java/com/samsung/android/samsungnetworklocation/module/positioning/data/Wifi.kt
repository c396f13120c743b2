/*
 * Mutable access point record keyed by mac, with latitude and longitude lists, two integers and a
 * flag.
 */
package com.samsung.android.samsungnetworklocation.module.positioning.data

import java.util.ArrayList

data class Wifi(
        var mac: String,
        var dupCnt: Int,
        var weightOrder: Int,
        var lat: ArrayList<Double>,
        var lon: ArrayList<Double>,
        var whiteFlag: Boolean)
