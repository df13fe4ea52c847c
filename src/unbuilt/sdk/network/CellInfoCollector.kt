/*
 * Turns the platform's CellInfo list into CellInformation records for the cells the device is
 * registered on. collectCells maps each registered entry by radio type (NR, LTE, WCDMA, GSM, CDMA,
 * TD-SCDMA) onto one shared model, and reads newer API fields only on the SDK levels that provide
 * them. toValidOrNull turns platform placeholders for unknown values into null, and getMcc/getMnc
 * pick the string or int MCC/MNC getters by SDK level. The mapped list is then narrowed to the
 * SIM's MCC/MNC and cut to one entry per type, area code and cell id. The object holds no state,
 * so calls do not affect each other.
 */
package sdk.network

import android.os.Build
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import sdk.data.model.mobile.CellInformation
import sdk.data.model.mobile.SimCard

internal object CellInfoCollector {
    /**
     * The steps run in a fixed order: registration filter, per-type mapping, null removal,
     * home-network filter, then de-duplication, and each step keeps the input order. An empty
     * allCells, or one with no registered cell, yields an empty list.
     */
    fun collectCells(simCard: SimCard, allCells: List<CellInfo>): List<CellInformation> {
        // 1. Filter CellInfo to include only currently registered cells.
        val registeredCells = allCells.filter { it.isRegistered }
        // 2. Build CellInformation of registeredCells.
        val cellInformation: List<CellInformation?> = registeredCells.map { cellInfo ->
            when {
                // The SDK check comes before the is-test, so CellInfoNr, an API 29 class, is only
                // touched on Q and later. Below Q, NR entries fall through to the else branch and
                // are dropped.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr -> {
                    // CellInfoNr returns its identity and signal strength as base types, so both
                    // are cast to the NR classes to reach fields such as nci and ssRsrp.
                    val cellIdentity = cellInfo.cellIdentity as CellIdentityNr
                    val cellSignalStrength =
                        cellInfo.cellSignalStrength as CellSignalStrengthNr
                    // nci is a Long, so it gets its own check against Long.MAX_VALUE and -1
                    // instead of toValidOrNull. additionalPlmns and bands need API 30 and are null
                    // below it, and bands drops any CellInfo.UNAVAILABLE entries.
                    CellInformation(
                        type = "NR",
                        mcc = cellIdentity.mccString,
                        mnc = cellIdentity.mncString,
                        operatorName = cellIdentity.operatorAlphaLong?.toString(),
                        operatorNameShort = cellIdentity.operatorAlphaShort?.toString(),
                        mccMncList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            cellIdentity.additionalPlmns.toList() else null,
                        areaCode = toValidOrNull(cellIdentity.tac),
                        cellId = cellIdentity.nci.takeIf { it != Long.MAX_VALUE && it != -1L },
                        pci = toValidOrNull(cellIdentity.pci),
                        arfcnOrUarfcn = toValidOrNull(cellIdentity.nrarfcn),
                        bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            cellIdentity.bands.toList().filter { it != CellInfo.UNAVAILABLE } else null,
                        dbm = toValidOrNull(cellSignalStrength.dbm),
                        ssRsrpDb = toValidOrNull(cellSignalStrength.ssRsrp),
                        ssRsrqDb = toValidOrNull(cellSignalStrength.ssRsrq),
                        ssSinrDb = toValidOrNull(cellSignalStrength.ssSinr),
                        csiRsrpDb = toValidOrNull(cellSignalStrength.csiRsrp),
                        csiRsrqDb = toValidOrNull(cellSignalStrength.csiRsrq),
                        csiSinrDb = toValidOrNull(cellSignalStrength.csiSinr)
                    )
                }
                // The LTE branch fills the LTE signal fields: RSRP (stored as strength), RSRQ,
                // RSSNR, CQI and timing advance. Operator names and bandwidth need API 28 and are
                // null below it.
                cellInfo is CellInfoLte -> {
                    val cellIdentity = cellInfo.cellIdentity
                    val cellSignalStrength = cellInfo.cellSignalStrength
                    // ci is an Int that is widened to Long after validation, so every branch fills
                    // cellId with the type used in the de-duplication key. A ci of Int.MAX_VALUE
                    // stays null rather than becoming a large Long.
                    CellInformation(
                        type = "LTE",
                        mcc = getMcc(cellIdentity),
                        mnc = getMnc(cellIdentity),
                        operatorName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaLong?.toString() else null,
                        operatorNameShort = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaShort?.toString() else null,
                        mccMncList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            cellIdentity.additionalPlmns.toList() else null,
                        areaCode = toValidOrNull(cellIdentity.tac),
                        cellId = toValidOrNull(cellIdentity.ci)?.toLong(),
                        pci = toValidOrNull(cellIdentity.pci),
                        arfcnOrUarfcn = toValidOrNull(cellIdentity.earfcn),
                        bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            cellIdentity.bands.toList().filter { it != CellInfo.UNAVAILABLE  } else null,
                        dbm = toValidOrNull(cellSignalStrength.dbm),
                        strength = toValidOrNull(cellSignalStrength.rsrp),
                        rsrqDb = toValidOrNull(cellSignalStrength.rsrq),
                        rssnrDb = toValidOrNull(cellSignalStrength.rssnr),
                        cqi = toValidOrNull(cellSignalStrength.cqi),
                        timingAdvance = toValidOrNull(cellSignalStrength.timingAdvance),
                        bandwidthKHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            toValidOrNull(cellIdentity.bandwidth) else null
                    )
                }
                cellInfo is CellInfoWcdma -> {
                    val cellIdentity = cellInfo.cellIdentity
                    val cellSignalStrength = cellInfo.cellSignalStrength
                    // WCDMA has no PCI, so its scrambling code psc is stored in the pci slot, and
                    // LAC serves as areaCode. ecNo is read only on API 30 and later.
                    CellInformation(
                        type = "WCDMA",
                        mcc = getMcc(cellIdentity),
                        mnc = getMnc(cellIdentity),
                        operatorName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaLong?.toString() else null,
                        operatorNameShort = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaShort?.toString() else null,
                        areaCode = toValidOrNull(cellIdentity.lac),
                        cellId = toValidOrNull(cellIdentity.cid)?.toLong(),
                        pci = toValidOrNull(cellIdentity.psc),
                        arfcnOrUarfcn = toValidOrNull(cellIdentity.uarfcn),
                        dbm = toValidOrNull(cellSignalStrength.dbm),
                        ecNoDb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            cellSignalStrength.ecNo else null
                    )
                }
                cellInfo is CellInfoGsm -> {
                    val cellIdentity = cellInfo.cellIdentity
                    val cellSignalStrength = cellInfo.cellSignalStrength
                    // GSM reuses the shared slots as well: BSIC goes into pci and ARFCN into
                    // arfcnOrUarfcn. bitErrorRate is read only on API 29 and later.
                    CellInformation(
                        type = "GSM",
                        // Build-version-specific helpers for mcc and mnc.
                        mcc = getMcc(cellIdentity),
                        mnc = getMnc(cellIdentity),
                        operatorName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaLong?.toString() else null,
                        operatorNameShort = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaShort?.toString() else null,
                        // areaCode is sourced from the GSM-specific LAC field.
                        areaCode = toValidOrNull(cellIdentity.lac),
                        cellId = toValidOrNull(cellIdentity.cid)?.toLong(),
                        pci = toValidOrNull(cellIdentity.bsic),
                        arfcnOrUarfcn = toValidOrNull(cellIdentity.arfcn),
                        dbm = toValidOrNull(cellSignalStrength.dbm),
                        bitErrorRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            toValidOrNull(cellSignalStrength.bitErrorRate) else null
                    )
                }
                cellInfo is CellInfoCdma -> {
                    val cellIdentity = cellInfo.cellIdentity
                    val cellSignalStrength = cellInfo.cellSignalStrength
                    // No MCC or MNC is passed for CDMA, so these entries reach step 4 with both
                    // fields null. networkId and basestationId are stored twice: once under their
                    // own names, and once as areaCode and cellId so they form part of the
                    // de-duplication key. Latitude and longitude are raw integers divided by
                    // 14400.0, so a raw 576000 becomes 40.0, and CellInfo.UNAVAILABLE becomes
                    // null.
                    CellInformation(
                        type = "CDMA",
                        operatorName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaLong?.toString() else null,
                        operatorNameShort = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            cellIdentity.operatorAlphaShort?.toString() else null,
                        // CDMA-specific identifiers
                        systemId = toValidOrNull(cellIdentity.systemId),
                        networkId = toValidOrNull(cellIdentity.networkId),
                        basestationId = toValidOrNull(cellIdentity.basestationId),
                        // For consistency, we map networkId to areaCode and basestationId to cellId
                        areaCode = toValidOrNull(cellIdentity.networkId),
                        cellId = toValidOrNull(cellIdentity.basestationId)?.toLong(),
                        // Signal strength values in dBm
                        dbm = toValidOrNull(cellSignalStrength.dbm),
                        ecioDb = toValidOrNull(cellSignalStrength.cdmaEcio),
                        // GPS coordinates
                        latitude = if (cellIdentity.latitude != CellInfo.UNAVAILABLE)
                            cellIdentity.latitude / 14400.0 else null,
                        longitude = if (cellIdentity.longitude != CellInfo.UNAVAILABLE)
                            cellIdentity.longitude / 14400.0 else null
                    )
                }
                // As in the NR branch, the SDK check guards the API 29 CellInfoTdscdma class and
                // lets the string MCC/MNC getters be called directly. cpid fills the pci slot.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoTdscdma -> {
                    val cellIdentity = cellInfo.cellIdentity
                    val cellSignalStrength = cellInfo.cellSignalStrength
                    CellInformation(
                        type = "TD-SCDMA",
                        mcc = cellIdentity.mccString,
                        mnc = cellIdentity.mncString,
                        operatorName = cellIdentity.operatorAlphaLong?.toString(),
                        operatorNameShort = cellIdentity.operatorAlphaShort?.toString(),
                        areaCode = toValidOrNull(cellIdentity.lac),
                        cellId = toValidOrNull(cellIdentity.cid)?.toLong(),
                        pci = toValidOrNull(cellIdentity.cpid),
                        arfcnOrUarfcn = toValidOrNull(cellIdentity.uarfcn),
                        dbm = toValidOrNull(cellSignalStrength.dbm)
                    )
                }
                else -> {
                    // Types with no branch, and NR or TD-SCDMA entries below API 29, map to null
                    // here and are removed in step 3.
                    null
                }
            }
        }
        // 3. Filter out null values.
        val filteredCellsDiffHomeNetwork = cellInformation.filterNotNull()
        // 4. Filter out extra neighbors relative to home network.
        val mncMccFilteredCells = filteredCellsDiffHomeNetwork.filter { cell ->
            cell.mnc == simCard.mnc && cell.mcc == simCard.mcc
        }
        // 5. Filter-out duplicates:
        val uniqueKeys = mutableSetOf<Triple<String, Int?, Long?>>()
        // Set.add returns false for a key it has already seen, so only the first cell with a given
        // type, areaCode and cellId survives. For example, of two LTE entries with TAC 100 and CI
        // 5, only the earlier one is kept. Cells of the same type whose areaCode and cellId are
        // both null also collapse into one.
        val uniqueCells: List<CellInformation> = mncMccFilteredCells.filter { cellInfo ->
            uniqueKeys.add(Triple(cellInfo.type, cellInfo.areaCode, cellInfo.cellId))
        }
        // Every returned entry matches the SIM's MCC and MNC exactly, so a cell whose MCC or MNC
        // is null is kept only when the SIM's value also compares equal to null.
        return uniqueCells
    }

    /**
     * The parameter is Any?, so any identity can be passed, but only LTE, WCDMA and GSM identities
     * yield a value and anything else gives null. On API 28 and later, the platform's string MCC
     * is returned as is.
     */
    private fun getMcc(cellIdentity : Any?) : String? {
        val mcc : String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            when (cellIdentity) {
                is CellIdentityLte -> {
                    cellIdentity.mccString
                }
                is CellIdentityWcdma -> {
                    cellIdentity.mccString
                }
                is CellIdentityGsm -> {
                    cellIdentity.mccString
                }
                else -> {
                    null
                }
            }
        } else {
            // Before API 28 only the int getter is used, and Int.MAX_VALUE and 0 count as unknown.
            val mcc : Int? = when (cellIdentity) {
                is CellIdentityLte -> {
                    cellIdentity.mcc
                }
                is CellIdentityWcdma -> {
                    cellIdentity.mcc
                }
                is CellIdentityGsm -> {
                    cellIdentity.mcc
                }
                else -> {
                    null
                }
            }
            // An int 310 becomes "310". A null from the else branch passes both comparisons, and
            // the safe call keeps it null.
            if (mcc != Int.MAX_VALUE && mcc != 0) mcc?.toString() else null
        }
        return mcc
    }

    /**
     * Same scheme as getMcc, but for the MNC.
     */
    private fun getMnc(cellIdentity : Any?) : String? {
        val mnc : String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            when (cellIdentity) {
                is CellIdentityLte -> {
                    cellIdentity.mncString
                }
                is CellIdentityWcdma -> {
                    cellIdentity.mncString
                }
                is CellIdentityGsm -> {
                    cellIdentity.mncString
                }
                else -> {
                    null
                }
            }
        } else {
            val mnc : Int? = when (cellIdentity) {
                is CellIdentityLte -> {
                    cellIdentity.mnc
                }
                is CellIdentityWcdma -> {
                    cellIdentity.mnc
                }
                is CellIdentityGsm -> {
                    cellIdentity.mnc
                }
                else -> {
                    null
                }
            }
            // An int MNC of 1 becomes "1", because the int form carries no leading zero.
            if (mnc != Int.MAX_VALUE && mnc != 0) mnc?.toString() else null
        }
        return mnc
    }

    /**
     * Int.MAX_VALUE (CellInfo.UNAVAILABLE) and -1 both become null. For example, a TAC of
     * Int.MAX_VALUE gives null, while 12345 passes through unchanged. A real reading of -1 is
     * dropped as well.
     */
    private fun toValidOrNull(value: Int): Int? =
        if (value == Int.MAX_VALUE || value == -1) null else value
}
