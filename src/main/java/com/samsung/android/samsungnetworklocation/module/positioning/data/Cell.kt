/*
 * Mutable cell record: four integer identifiers, two coordinate pairs, a coverage size and a flag.
 */
package com.samsung.android.samsungnetworklocation.module.positioning.data

data class Cell(
    var mcc: Int,
    var mnc: Int,
    var rat: Int,
    var gci: Int,
    var lat: Double,
    var lon: Double,
    var refLat: Double,
    var refLon: Double,
    var covSize: Int,
    var whiteFlag: Boolean)
