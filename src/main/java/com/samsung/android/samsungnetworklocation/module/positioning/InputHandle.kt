/*
 * Builds the JSON request body for a network positioning server from the current cell and Wi-Fi
 * scans. A handle comes from build(), and then addCellInfo, addWifiInfo and addReqSn fill the
 * single RequestParams in scanParams. generateInput then asks Estimate whether the local database
 * can answer. If it cannot, it copies the scan data into requestParams and adds pending Wi-Fi
 * entries from PositionDatabase. getUrl picks a server from the scanned cell's MCC, and toString
 * serializes the handle through Jackson under short keys, leaving out every @JsonIgnore member.
 */
package com.samsung.android.samsungnetworklocation.module.positioning

import android.content.Context
import android.net.wifi.ScanResult
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.samsung.android.samsungnetworklocation.R
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import com.samsung.android.samsungnetworklocation.module.database.position.PositionDatabase
import com.samsung.android.samsungnetworklocation.module.database.scan.ScanDatabase
import com.samsung.android.samsungnetworklocation.module.database.scan.ScanRecord

/**
 * Jackson writes the top-level fields as a1 to a7 in this order and drops null values; scanParams,
 * withoutServerFlag and the builder methods are excluded, so only requestParams carries scan data
 * to the server.
 */
@JsonPropertyOrder("a1", "a2", "a3", "a4", "a5", "a6", "a7")
@JsonInclude(JsonInclude.Include.NON_NULL)
class InputHandle {

    /**
     *  InputHandle 클래스 요약정리.
     *  1. Request 변수 관리
     *  2. Request Parameter 구성
     *
     *  1. Request 변수 관리
     *  @a1 model - 디바이스 모델명
     *  @a2 timestamp - 요청한 시간
     *  @a3 rat - Radio Access Type (NR(0x0008), LTE(0x0001), WCDMA(0x0002) or GSM(0x0004))
     *  @a4 requestType - 요청 타입
     *  @a5 numRequest - 요청된 횟수
     *  @a6 databaseRequest - database 요청 플래그
     *  @a7 requestParams[0] - reqSn:해당 요청에 대한 시리얼번호, List<RequestParamsCell>, List<RequestParamsWifi>
     *      @b1 reqSn - 해당 요청에 대한 식별 번호
     *      @b4 cells - 서버에 요청할 RequestParamsCell
     *      @b5 numWifi - 서버에 요청할 RequestParamsWifi 의 개수
     *      @b6 wifis - 서버에 요청할 RequestParamsWifi
     *      @b7 matchingThreshold
     *
     *  +- @c1 mcc – Mobile Country Code , @c2 mnc – Mobile Network Code, @c3 tac – Tac/Lac, @c4 fcn – EARFCN/UARFCN
     *  +- @c5 gci – GCI/UCI/Cell ID, @c6 pci – PCI/PSC, @c7 numNeighborCell
     *
     *  +- @c9 mac - WIFI mac address, @c10 rssi - RSSI value in dBm
     *
     *  2. Request Parameter 구성
     *  - InputHandle.build()
     *  - InputHandle.addCellInfo(..).addWifiInfo(..).generateInput(..)
     *
     * */

//    getter, setter 는 오브젝트로 Serialization 하기위해 필요함.

    // common control parameters
    @JsonProperty(required = false, value = "a1")  var model: String = ""                                   // device info      - model
    @JsonProperty(required = false, value = "a2")  var timestamp: Long = 0                                  // device info      - time

    /**
     * addCellInfo never leaves this at 0: it sets 1, 2, 4 or 8 from the registered cell, or falls
     * back to 1 when no usable cell is found.
     */
    @JsonProperty(required = true, value = "a3")   var rat: Int = 0                                         // serving network  - Radio Access Type (NR(0x0008), LTE(0x0001), WCDMA(0x0002) or GSM(0x0004))
    @JsonProperty(required = true, value = "a4")   var requestType: Int = 0                                 // trigger source
    @JsonProperty(required = true, value = "a5")   var numRequest: Int = 0                                  // handler settings - number of requests
    @JsonProperty(required = true, value = "a6")   var databaseRequest: Int = 0                             // handler settings - maintenance flag for database

    // wifi
    @JsonIgnore var withoutServerFlag = false                                                     // this flag is going to be set, if the result can be returned even if it does not connect to the server
    /**
     * Working copy that the add* methods fill; it always holds exactly one RequestParams, and only
     * index 0 is read or written anywhere in this class.
     */
    @JsonIgnore var scanParams: List<RequestParams> = listOf(RequestParams())                             // store request related parameters
    /**
     * Serialized as a7; it keeps its default contents until generateInput takes the server path
     * and copies scan data into element 0.
     */
    @JsonProperty(required = true, value = "a7") var requestParams = listOf(RequestParams())                     // wifi params actually going to server


    @JsonIgnore
    fun addWifiInfo(context: Context, wifiInfoList: List<ScanResult>): InputHandle {
        SnlpLogger.debug(TAG, "@addWifiInfo")

        // Clears the previous Wi-Fi list before the guard below, so an empty scan leaves wifis
        // empty while numWifi and wifiDebugs keep their earlier values.
        scanParams[0].wifis = listOf()

        var tempRequestParam = scanParams[0]
        // Only the first result's BSSID is checked; if it is empty, the whole list is skipped.
        if (wifiInfoList.isNotEmpty() && wifiInfoList[0].BSSID.isNotEmpty()) {
            tempRequestParam.updateScannedWifi(context, wifiInfoList)
            scanParams = listOf(tempRequestParam)
        }
        return this
    }

    @JsonIgnore
    fun addCellInfo(cellInfoList: List<CellInfo>): InputHandle {
        // Reset so that a list with no registered cell ends with rat 0 and takes the fallback
        // branch below.
        rat = 0
        var cellInfo: CellInfo? = null
        for (item in cellInfoList) {
            SnlpLogger.secureError(TAG, item.toString())
            // Only the first registered cell is used; the break below stops at it, so later
            // registered cells are ignored.
            if (!item.isRegistered) {
                continue
            }
            cellInfo = item
            // For example, a registered CellInfoWcdma gives rat 2; any other subclass gives 0 and
            // leads to the default cell.
            rat = when (item) {
                is CellInfoLte -> 1
                is CellInfoWcdma -> 2
                is CellInfoGsm -> 4
                is CellInfoNr -> 8
                else -> 0
            }
            break
        }
        var tmpRequestParam = scanParams[0]
        // A CellInfoNr gives rat 8, but updateScannedCell has no branch for 8, so that cell keeps
        // all-zero fields, fails its MCC check and is stored as a zero cell.
        if (rat > 0 && cellInfo != null) {
            tmpRequestParam.updateScannedCell(cellInfo, rat)  // do something for cell
        } else {
            SnlpLogger.error(TAG, "rat:" + rat + ", cellInfoListSize:" + cellInfoList.size)
            // After this fallback, getUrl sees MCC 0 and takes its non-460 branch.
            rat = 1  // 임의의 허용가능한 rat 값을 넣어둠. (if rat is 0, it causes invalid input error)
            tmpRequestParam.updateScannedCellDefault()  // Default 셀을 만들어줌.
        }

        // tmpRequestParam is the same object as scanParams[0] and has been changed in place; this
        // reassignment wraps it in a new single-element list.
        scanParams = listOf(tmpRequestParam)
        return this
    }

    @JsonIgnore
    fun addReqSn(sn: Int): InputHandle {
        // Only the serial number is set; cells and Wi-Fi entries already in scanParams[0] are
        // kept.
        var tmpRequestParam = scanParams[0]
        tmpRequestParam.updateReqSn(sn)
        scanParams = listOf(tmpRequestParam)

        return this
    }

    @JsonIgnore
    fun generateInput(context: Context): InputHandle {
        // estimation parameter
        // common
        Estimate.INSTANCE.setInputForEstimation(this)

        // Estimate gets this handle before the database query. A true result sets
        // withoutServerFlag and leaves requestParams untouched, so a7 then holds only the
        // defaults.
        if (Estimate.INSTANCE.getDataFromDb(context, false)) {
            SnlpLogger.debug(TAG, "Use SQL DB Only")
            this.withoutServerFlag = true
        } else {
            SnlpLogger.debug(TAG, "Connect Server")
            this.withoutServerFlag = false
            // 분석할 Wifi List 셋팅
            requestParams[0].reqSn = this.scanParams[0].reqSn
            requestParams[0].cells = this.scanParams[0].cells

            // BlackList filtering
            this.requestParams[0].numWifi = 0
            // The request Wi-Fi list is rebuilt from scratch on each server-path call, starting
            // from zero entries.
            this.requestParams[0].wifis = ArrayList()
            for (wifi in scanParams[0].wifis) {
                // Maps each blacklist entry to whether its mac equals this scan's mac, so a
                // scanned Wi-Fi is copied below only when at least one entry in getBlackWifiList
                // matches it.
                val blackListType = Estimate.INSTANCE.getBlackWifiList().map { black ->
                    black.mac.equals(wifi.mac)
                }
                if (blackListType.contains(true)) {
                    val reqWifi = RequestParamsWifi()
                    reqWifi.mac = wifi.mac
                    reqWifi.rssi = wifi.rssi
                    reqWifi.freq = wifi.freq
                    reqWifi.ssid = wifi.ssid
                    this.requestParams[0].wifis = this.requestParams[0].wifis + reqWifi
                    this.requestParams[0].numWifi++
                }
            }

            // Request가 가능한 WIFI 수 결정.
            val numMaxReqWifi = context.resources.getInteger(R.integer.SNLP_MAX_WIFI_FOR_REQ) - requestParams[0].numWifi    // wifi 의 최대 허용 수
            // Pending entries are fetched only on a Wi-Fi connection with spare capacity. For
            // example, if the resource gives 20 and 3 scanned entries were copied above, up to 17
            // pending rows are requested.
            val isWifiConnection = NetworkHandle.isWifiConnected(context)
            SnlpLogger.info(TAG, "timestamp:" + this.timestamp + ", blackWifi:" + this.requestParams[0].numWifi + "/" + this.scanParams[0].wifis.size + ", numMaxPendWifi:" + numMaxReqWifi + ", isWifiConnection:" + isWifiConnection)
            if (isWifiConnection && numMaxReqWifi > 0) {
                // WIFI Pending 정보를 기반으로 파라미터 설정
                val wifiPendList = PositionDatabase.companion.getPositionsByType(context, "pend", numMaxReqWifi)
                // Each pending row becomes a request entry with only a mac; rssi stays 0, and the
                // row is deleted from PositionDatabase as soon as it is added.
                if (!wifiPendList.isEmpty()) {
                    for (pendWifi in wifiPendList) {
                        val tmpWifi = RequestParamsWifi()
                        // Inserts colons into the first 12 characters of dbKey, so "a1b2c3d4e5f6"
                        // becomes "a1:b2:c3:d4:e5:f6"; a key shorter than 12 characters makes
                        // substring throw.
                        tmpWifi.mac = (pendWifi.dbKey.substring(0, 2) + ":" +
                                pendWifi.dbKey.substring(2, 4) + ":" +
                                pendWifi.dbKey.substring(4, 6) + ":" +
                                pendWifi.dbKey.substring(6, 8) + ":" +
                                pendWifi.dbKey.substring(8, 10) + ":" +
                                pendWifi.dbKey.substring(10, 12))
                        SnlpLogger.secureError(TAG, "[PEND] " + tmpWifi.mac + " [REQ][" + this.requestParams[0].numWifi + "]" + ", scan_cnt:" + pendWifi.reserved)

                        this.requestParams[0].wifis = this.requestParams[0].wifis + tmpWifi
                        this.requestParams[0].numWifi++
                        PositionDatabase.companion.deleteByKey(context, pendWifi.dbKey)  // 사용했던 WIFI Pending List 삭제
                    }
                } else {
                    SnlpLogger.debug(TAG, "wifiPendList is empty")
                }
            }
            SnlpLogger.info(TAG, "After DB Searching, numReqWifi:" + this.requestParams[0].numWifi)
        }
        return this
    }


    @JsonIgnore
    fun getUrl(context: Context): String {
        var url: String
        // Only used in the log line below; the returned URL alone decides the target.
        var effectiveServer = "EU_DEV"

        // Reads the first cell of scanParams, so it reflects addCellInfo when that was called, and
        // the default zero cell otherwise.
        when (scanParams[0].cells[0].mcc)  // check request parameter
        {
            460 -> //zhCN
            {
                // The SAK URL is chosen when the USE_SAK resource is true and at least one of
                // these holds: SAK is available, the build type is not "eng", or isWarrant() is
                // false. Otherwise the DEV_EU_URL resource is used.
                if (context.resources.getBoolean(R.bool.USE_SAK) && (NetworkHandle.isSakAvaliable || !("eng" == Build.TYPE) || !NetworkHandle.isWarrant())) {
                    url = context.resources.getString(R.string.SAK_CN_URL)
                    effectiveServer = "CN_PRD_SAK"
                } else {
                    url = context.resources.getString(R.string.DEV_EU_URL)
                }
            }
            else ->    //other
            {
                // Same condition as the 460 branch, but it picks the EU SAK URL.
                if (context.resources.getBoolean(R.bool.USE_SAK) && (NetworkHandle.isSakAvaliable || !("eng" == Build.TYPE) || !NetworkHandle.isWarrant())) {
                    url = context.resources.getString(R.string.SAK_EU_URL)
                    effectiveServer = "EU_PRD_SAK"
                } else {
                    url = context.resources.getString(R.string.DEV_EU_URL)
                }
            }
        }
        SnlpLogger.warn(TAG, "server:" + effectiveServer + ", SAK:" + context.resources.getBoolean(R.bool.USE_SAK) + "," + NetworkHandle.isSakAvaliable)
        return url
    }

    // Stores the scanned cell and all scanned wifis of the given handle into the scan database.
    @JsonIgnore
    fun updateScanInfoForDebug(context: Context, inputHandle: InputHandle) {
        SnlpLogger.debug(TAG, "@updateScanInfoForDebug")
        // Reads the handle passed in, not this one, and reuses one ScanRecord object for every
        // insert below.
        val scanRecord = ScanRecord()
        scanRecord.sn = inputHandle.scanParams[0].reqSn
        scanRecord.timestamp = inputHandle.timestamp
        scanRecord.bssid = "CELL"
        // Packs the cell into one string in the order mcc, mnc, gci, pci, fcn, tac, which differs
        // from the field order of RequestParamsCell. The record's level and freq are not set for
        // this row.
        scanRecord.ssid = String.format("%d,%d,%d,%d,%d,%d",
                inputHandle.scanParams[0].cells[0].mcc,
                inputHandle.scanParams[0].cells[0].mnc,
                inputHandle.scanParams[0].cells[0].gci,
                inputHandle.scanParams[0].cells[0].pci,
                inputHandle.scanParams[0].cells[0].fcn,
                inputHandle.scanParams[0].cells[0].tac)
        ScanDatabase.companion.insert(context, scanRecord)
        scanRecord.ssid = ""
        // wifiDebugs holds every scanned access point in descending signal order, including
        // duplicates and entries beyond the request limit. Each row keeps the sn and timestamp set
        // above.
        for (wifi in inputHandle.scanParams[0].wifiDebugs) {
            scanRecord.ssid = wifi.ssid
            scanRecord.bssid = wifi.mac
            scanRecord.level = wifi.rssi
            scanRecord.freq = wifi.freq
            ScanDatabase.companion.insert(context, scanRecord)
        }
    }

    /**
     * Jackson writes b1, b4, b5, b6 and b7 in this order, whatever order the properties are
     * declared in.
     */
    @JsonPropertyOrder(value = ["b1", "b4", "b5", "b6", "b7"])
    class RequestParams {

        @JsonProperty(required = true, value = "b1") var reqSn: Int = 0
        @JsonProperty(required = true, value = "b4") var cells = listOf(RequestParamsCell())
        /**
         * Starts as one default entry; updateScannedWifi replaces it only when it gets a non-empty
         * scan list.
         */
        @JsonProperty(required = false, value = "b6") var wifis = listOf(RequestParamsWifi())
        @JsonProperty(required = true, value = "b5") var numWifi: Int = 0
        /**
         * Sent as b7 and never changed in this class, so it always stays 1.
         */
        @JsonProperty(required = false, value = "b7") var matchingThreshold: Int = 1

        @JsonIgnore
        fun updateReqSn(sn: Int) {
            this.reqSn = sn
        }

        @JsonIgnore
        fun updateScannedCell(cellInfo: CellInfo, rat: Int) {
            val cell = RequestParamsCell()

            // The branches fill the same fields for each radio type: tac gets the LAC for WCDMA
            // and GSM, fcn gets the matching ARFCN variant, and pci gets the PSC or BSIC.
            when (rat) {
                1 -> {
                    val cellInfoLte = cellInfo as CellInfoLte
                    val cellIdentity = cellInfoLte.cellIdentity

                    // A null MCC or MNC string becomes 0, which then fails the validity check
                    // below.
                    cell.mcc = cellIdentity.mccString?.toInt() ?: 0
                    cell.mnc = cellIdentity.mncString?.toInt() ?: 0
                    cell.tac = cellIdentity.tac
                    cell.fcn = cellIdentity.earfcn
                    cell.gci = cellIdentity.ci
                    cell.pci = cellIdentity.pci
                    cell.numNeighborCell = 0
                }

                2 -> {
                    val cellInfoWcdma = cellInfo as CellInfoWcdma
                    val cellIdentity = cellInfoWcdma.cellIdentity

                    cell.mcc = cellIdentity.mccString?.toInt() ?: 0
                    cell.mnc = cellIdentity.mncString?.toInt() ?: 0
                    cell.tac = cellIdentity.lac
                    cell.fcn = cellIdentity.uarfcn
                    cell.gci = cellIdentity.cid
                    cell.pci = cellIdentity.psc
                    cell.numNeighborCell = 0
                }

                4 -> {
                    val cellInfoGsm = cellInfo as CellInfoGsm
                    val cellIdentity = cellInfoGsm.cellIdentity

                    cell.mcc = cellIdentity.mccString?.toInt() ?: 0
                    cell.mnc = cellIdentity.mncString?.toInt() ?: 0
                    cell.tac = cellIdentity.lac
                    cell.fcn = cellIdentity.arfcn
                    cell.gci = cellIdentity.cid
                    cell.pci = cellIdentity.bsic
                    cell.numNeighborCell = 0
                }
            }

            // A cell is kept only with a three-digit-or-larger MCC and a non-negative MNC and cell
            // id. For example, mcc 450, mnc 5 and gci 12345 pass, while mcc 0 zeroes every field.
            if (cell.mcc >= 100 && cell.mnc >= 0 && cell.gci >= 0) {
                SnlpLogger.warn(TAG, "Cell Scan, rat:" + rat + ", mcc:" + cell.mcc + " mnc:" + cell.mnc + " gci:" + (cell.gci > 0))
            } else {
                SnlpLogger.error(TAG, "[INVALID_CELL] rat:" + rat + ", mcc:" + cell.mcc + " mnc:" + cell.mnc + " gci:" + cell.gci);
                cell.mcc = 0
                cell.mnc = 0
                cell.tac = 0
                cell.fcn = 0
                cell.gci = 0
                cell.pci = 0
                cell.numNeighborCell = 0
            }

            SnlpLogger.secureError(TAG, "[CELL] " +
                    "mcc:" + cell.mcc + " " +
                    "mnc:" + cell.mnc + " " +
                    "gci:" + cell.gci + " " +
                    "pci:" + cell.pci + " " +
                    "fcn:" + cell.fcn + " " +
                    "tac:" + cell.tac)
            // setCellInfo copies the fields into a fresh object, and the list is replaced by a
            // single cell.
            cells = listOf(RequestParamsCell().setCellInfo(cell))
        }

        @JsonIgnore
        fun updateScannedCellDefault() {
            SnlpLogger.debug(TAG, "@updateScannedCellDefault")
            val cell = RequestParamsCell()
            cell.mcc = 0
            cell.mnc = 0
            cell.tac = 0
            cell.fcn = 0
            cell.gci = 0
            cell.pci = 0
            cell.numNeighborCell = 0
            // Produces the same single all-zero cell that an invalid scan ends with.
            cells = listOf(RequestParamsCell().setCellInfo(cell))
        }

        /**
         * Filled only by updateScannedWifi and read by updateScanInfoForDebug; it never goes to
         * the server.
         */
        @JsonIgnore
        var wifiDebugs = listOf(RequestParamsWifi())  // store all scanned wifis, including the ones not requested

        @JsonIgnore
        fun updateScannedWifi(context: Context, wifiInfoList: List<ScanResult>) {
            SnlpLogger.debug(TAG, "@updateScannedWifi")
            // The same resource limit caps this list and, in generateInput, sets the space left
            // for pending entries.
            val maxCountWifis = context.resources.getInteger(R.integer.SNLP_MAX_WIFI_FOR_REQ)
            this.numWifi = 0

            if (wifiInfoList.isNotEmpty()) {
                wifis = mutableListOf()
                // Negating level gives descending signal order: levels -70, -50, -60 are processed
                // as -50, -60, -70.
                val sortedWifiList = wifiInfoList.sortedWith(compareBy { -it.level })
                var uniqueBssid = mutableListOf<String>()
                var isDuplicate = false
                sortedWifiList.forEach {
                    // Returns from this element's lambda only, so iteration goes on but adds
                    // nothing once the limit is reached.
                    if (this.numWifi == maxCountWifis) {
                        return@forEach
                    }
                    isDuplicate = false
                    // A linear scan of the BSSIDs already accepted. Because the list is sorted
                    // first, the strongest report of a duplicated BSSID is kept and later ones are
                    // dropped.
                    uniqueBssid.forEach { bssid ->
                        if (it.BSSID == bssid) {
                            SnlpLogger.secureError(TAG, "$bssid is Duplicated")
                            isDuplicate = true
                            return@forEach
                        }
                    }
                    //add unique item
                    if (!isDuplicate) {
                        // Each accepted entry records its rank as idx, which matches numWifi
                        // before the increment.
                        SnlpLogger.secureError(TAG, "[WIFI] [" + String.format("%02d", this.numWifi) + "] " +
                                it.BSSID + " [" + it.level + "][" + it.SSID + "][" + it.is80211mcResponder + "]")
                        uniqueBssid.add(it.BSSID)
                        wifis += RequestParamsWifi(it, this.numWifi)
                        this.numWifi++
                    }
                }

                // re-generate
                wifiDebugs = ArrayList()
                // Rebuilt from the full sorted list, without removing duplicates or applying the
                // limit.
                sortedWifiList.forEach() {
                    this.wifiDebugs += RequestParamsWifi(it)
                }

                SnlpLogger.warn(TAG, "WIFI Scan, numArrangedWifi:" + this.numWifi + " numScannedWifi:" + this.wifiDebugs.size)
            }
        }
    }

    /**
     * Jackson writes c1 to c7 in this order; every field is required and defaults to 0.
     */
    @JsonPropertyOrder(value = ["c1", "c2", "c3", "c4", "c5", "c6", "c7",])
    class RequestParamsCell {

        @JsonProperty(required = true, value = "c1") var mcc: Int = 0
        @JsonProperty(required = true, value = "c2") var mnc: Int = 0
        @JsonProperty(required = true, value = "c3") var tac: Int = 0
        @JsonProperty(required = true, value = "c4") var fcn: Int = 0
        @JsonProperty(required = true, value = "c5") var gci: Int = 0
        @JsonProperty(required = true, value = "c6") var pci: Int = 0
        @JsonProperty(required = true, value = "c7") var numNeighborCell: Int = 0

        /**
         * Copies the six identity fields from cell; numNeighborCell is always set to 0, whatever
         * the source holds.
         */
        @JsonIgnore
        fun setCellInfo(cell: RequestParamsCell): RequestParamsCell {
            this.mcc = cell.mcc
            this.mnc = cell.mnc
            this.tac = cell.tac
            this.fcn = cell.fcn
            this.gci = cell.gci
            this.pci = cell.pci
            this.numNeighborCell = 0
            return this
        }
    }

    /**
     * Only mac (c9) and rssi (c10) reach the JSON; ssid, freq and idx stay local.
     */
    @JsonPropertyOrder(value = ["c9", "c10",])
    class RequestParamsWifi {
        @JsonProperty(required = false, value = "c9") var mac: String = ""
        @JsonIgnore var ssid: String = ""
        @JsonProperty(required = false, value = "c10") var rssi: Int = 0
        @JsonIgnore var freq: Int = 0
        @JsonIgnore var idx: Int = 0
        constructor() {}

        @JsonIgnore
        constructor(aWifi: ScanResult) {
            this.ssid = aWifi.SSID
            this.mac = aWifi.BSSID
            this.rssi = aWifi.level
            this.freq = aWifi.frequency
        }

        /**
         * Same as the one-argument constructor, but it also stores the entry's rank from
         * updateScannedWifi.
         */
        @JsonIgnore
        constructor(aWifi: ScanResult, index: Int) {
            this.ssid = aWifi.SSID
            this.freq = aWifi.frequency
            this.idx = index
            this.mac = aWifi.BSSID
            this.rssi = aWifi.level
        }
    }

    companion object {
        /**
         * Creates a handle with the model and the current time, plus control values of 1; scan
         * data must still be added before generateInput or getUrl.
         */
        @JsonIgnore
        fun build(): InputHandle {
            val i = InputHandle()
            i.model = Build.MODEL
            // The timestamp is taken when the handle is built, not when it is serialized or sent.
            i.timestamp = System.currentTimeMillis()
            i.rat = 1                                       // default rat 1:LTE, 2:UMTS, 4:GSM, 8:NR
            i.requestType = 1
            i.databaseRequest = 1
            i.numRequest = 1

            i.withoutServerFlag = false
            return i
        }

        private const val TAG = "[SNLP]InputHandle"
    }

    @JsonIgnore
    override fun toString(): String {
        val json: String
        try {
            // A new ObjectMapper is made on each call. The result holds only the annotated a1 to
            // a7 properties and their nested b and c keys.
            json = ObjectMapper().writeValueAsString(this)
        } catch (e: JsonProcessingException) {
            // A serialization failure yields an empty string instead of an exception, so callers
            // must treat "" as no request body.
            return ""
        }

        return json
    }

}
