/*
 * Tracks the default data SIM as one SimCard value that is built once in getInstance and then
 * replaced with a modified copy on each update. collect checks permissions, registers the
 * subscription listener on the main dispatcher, then calls updateListeners. updateListeners
 * removes any earlier telephony listener and registers a new one for the current default data
 * subscription, plus an observer on the mobile-data setting. The update methods take telephony
 * callbacks and copy fresh cells, signal, service, network-type or display fields into simCard,
 * while lastServiceState and lastDisplayInfo keep the latest callbacks for getMobileSnapshot and
 * getCurrentNetworkType. getInstance must run first, because the lateinit fields are set only
 * there; onStop undoes the registrations and reset chains onStop and collect.
 */
package sdk.network.repository.collectors.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sdk.data.enums.mobile.DuplexMode
import sdk.data.enums.mobile.NetworkType
import sdk.data.enums.mobile.ServiceStatus
import sdk.data.model.mobile.MobileDataState
import sdk.data.model.mobile.MobileSnapshot
import sdk.data.model.mobile.SimCard
import sdk.data.model.mobile.SimState
import sdk.network.BaseStateTracker
import sdk.network.CellInfoCollector
import sdk.network.CollectResult
import sdk.network.ListenerRegistrationLambda
import sdk.network.MainExecutorProvider
import sdk.network.MobileDataObserver
import sdk.network.SubscriptionListenerRegistration
import sdk.network.TelephonyStateListener

// This class currently bundles concerns (collection, state management,
// telephony listening).
object MobileCollector : BaseStateTracker() {

    /**
     * Current state of the default data SIM; every update in this object assigns a new copy rather
     * than editing it, so a reader holding the old reference keeps a whole earlier value.
     */
    lateinit var simCard: SimCard
    lateinit var subscriptionManager: SubscriptionManager
    private lateinit var appContext: Context
    private lateinit var telephonyManager: TelephonyManager
    lateinit var mainExecutor: Executor
    lateinit var subscriptionListener: SubscriptionManager.OnSubscriptionsChangedListener
    /**
     * Set true only after collect has registered everything, and flipped back atomically by
     * onStop, so a repeated collect returns ALREADY_STARTED and a repeated onStop does nothing.
     */
    private val isStarted = AtomicBoolean(false)

    /**
     * Latest ServiceState from updateSimCardServiceMetadata, reused by getMobileSnapshot; while it
     * is null, a present SIM outside airplane mode maps to SimState.UNKNOWN.
     */
    private var lastServiceState: ServiceState? = null

    /**
     * Latest display info, read by getCurrentNetworkType to refine an LTE data type; it is not
     * cleared by onStop, so it survives a restart.
     */
    private var lastDisplayInfo: TelephonyDisplayInfo? = null

    /**
     * Read once when the object is created and used only as subscriptionId in
     * getInitializedSimCard, whereas getMobileSnapshot and registerListener query the current
     * default data subscription each time.
     */
    private val defaultSubId: Int = SubscriptionManager.getDefaultDataSubscriptionId()

    /**
     * Initializes only on the first call, detected by appContext being unset; later calls ignore
     * their argument and return the same object. telephonyManager must be assigned before
     * getInitializedSimCard, which reads it through getCurrentNetworkType and dataState.
     */
    fun getInstance(appContext: Context): MobileCollector {
        if (!this::appContext.isInitialized) {
            this.appContext = appContext
            subscriptionManager =
                appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                        as SubscriptionManager

            telephonyManager = appContext.getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager

            simCard = getInitializedSimCard(telephonyManager)

            mainExecutor = MainExecutorProvider.getMainExecutor(appContext)
        }

        return this
    }

    @SuppressLint("MissingPermission")
    fun getMobileSnapshot(): MobileSnapshot {
        // INVALID_SUBSCRIPTION_ID becomes null, so the snapshot reports no default data SIM and
        // refreshDataRoamingEnabled clears the roaming flag.
        val subId: Int? = SubscriptionManager.getDefaultDataSubscriptionId()
            .let { if (it == SubscriptionManager.INVALID_SUBSCRIPTION_ID) null else it }

        // Uses the cached service state instead of a fresh query, so the result is only as current
        // as the last service-state callback.
        simCard = simCard.copy(
            simState = determineSimState(lastServiceState)
        )

        refreshDataRoamingEnabled(subId)

        // Refresh mobile data state + current network type
        try {
            // Both copies share one try block: if reading dataState throws, the network type is
            // not refreshed either and both keep their earlier values.
            simCard = simCard.copy(
                simDataState = MobileDataState.fromInt(telephonyManager.dataState)
            )
            simCard = simCard.copy(
                socket = getCurrentNetworkType()
            )
        } catch (_: Exception) {
            // ignore - guarded by try/catch; leave previous values if exception happens
        }

        val subscriptionSims: List<SimCard> = emptyList()

        return MobileSnapshot(
            defaultDataSubId = subId,
            defaultSim = simCard,
            subscriptionSims = subscriptionSims
        )
    }


    /**
     * Reads the data network type, with UNKNOWN if the read throws. Only when it is LTE does the
     * override from lastDisplayInfo apply: if that override maps to a type other than UNKNOWN it
     * is returned instead. With no display info yet, or any other data type, the data type comes
     * back unchanged.
     */
    @SuppressLint("MissingPermission", "NewApi")
    fun getCurrentNetworkType(): NetworkType {

        val dataNetType: NetworkType = try {
            NetworkType.fromInt(telephonyManager.dataNetworkType)
        } catch (_: Exception) {
            NetworkType.UNKNOWN
        }

        if (dataNetType == NetworkType.LTE) {
            val overrideNetType = lastDisplayInfo?.overrideNetworkType
            val overrideNetTypeEnum = overrideNetType?.let { NetworkType.fromOverrideNetworkType(it) }
                ?: NetworkType.UNKNOWN
            if (overrideNetTypeEnum != NetworkType.UNKNOWN) {
                return overrideNetTypeEnum
            }
        }

        return dataNetType

    }

    /**
     * Checks in a fixed order: an unknown or absent SIM is decided from telephonyManager alone;
     * otherwise airplane mode wins; otherwise the service state is mapped. A null service state or
     * an unlisted value gives SimState.UNKNOWN.
     */
    @SuppressLint("SwitchIntDef")
    private fun determineSimState(
        currentServiceState: ServiceState?
    ): SimState {
        val simSt = telephonyManager.simState
        val simState = when (simSt) {
            TelephonyManager.SIM_STATE_UNKNOWN -> {
                SimState.SIM_STATE_UNKNOWN
            }

            TelephonyManager.SIM_STATE_ABSENT -> {
                SimState.SIM_STATE_ABSENT
            }

            else -> {
                // A missing setting falls back to 0 and counts as airplane mode off.
                val isAirplaneModeOn = Settings.Global.getInt(
                    appContext.contentResolver,
                    Settings.Global.AIRPLANE_MODE_ON,
                    0
                ) != 0

                // This return leaves the function directly, so every present-SIM result bypasses
                // the final return below.
                return if (isAirplaneModeOn) {
                    SimState.SIM_STATE_PRESENT_AIRPLANE_MODE_ON
                } else {
                    when (currentServiceState?.state) {
                        ServiceState.STATE_IN_SERVICE -> SimState.STATE_IN_SERVICE
                        ServiceState.STATE_OUT_OF_SERVICE -> SimState.STATE_OUT_OF_SERVICE
                        ServiceState.STATE_EMERGENCY_ONLY -> SimState.STATE_EMERGENCY_ONLY
                        ServiceState.STATE_POWER_OFF -> SimState.STATE_POWER_OFF
                        else -> SimState.UNKNOWN
                    }
                }

            }
        }

        return simState
    }

    /**
     * Builds a fresh SimCard from the SIM's operator code, taken as MCC digits followed by MNC
     * digits. For example "310260" gives mcc "310" and mnc "260". A code shorter than three
     * characters leaves both empty. simState starts as UNKNOWN until getMobileSnapshot or a
     * service-state callback refines it.
     */
    @SuppressLint("MissingPermission")
    private fun getInitializedSimCard(subTelephonyManager: TelephonyManager): SimCard {

        val mnc: String
        val mcc: String

        val iso = subTelephonyManager.simOperator
        if (iso.length >= 3) {
            mcc = iso.take(3)
        } else {
            mcc = ""
        }

        if (iso.length >= 3) {
            mnc = iso.substring(3)
        } else {
            mnc = ""
        }

        val simCard = SimCard(
            id = 1,
            subscriptionId = defaultSubId,
            carrierName = subTelephonyManager.simOperatorName,
            mcc = mcc,
            mnc = mnc,
            allowedNetworkTypesR = null,
            isDefaultDataSub = true,
            callState = subTelephonyManager.simCountryIso,
            relayDataRoamingEnabled = if (Build.VERSION.SDK_INT >= 29) subTelephonyManager.isDataRoamingEnabled else null,

            socket = getCurrentNetworkType(),
            registeredCells = emptyList(),
            isRoaming = subTelephonyManager.isNetworkRoaming,

            simDataState = try {
                MobileDataState.fromInt(telephonyManager.dataState)
            } catch (e: Exception) {
                MobileDataState.UNKNOWN
            },
            simDataEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    telephonyManager.isDataEnabled
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            },

            simState = SimState.UNKNOWN
        )

        return simCard
    }

    /**
     * Fine location is required first; if it is missing the method returns false without checking
     * phone state. On API 33 and above READ_BASIC_PHONE_STATE is enough, and below it
     * READ_PHONE_STATE is needed.
     */
    private fun hasPermissions(): Boolean {
        val hasLocation =
            appContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

        if (!hasLocation) return false

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.checkSelfPermission(android.Manifest.permission.READ_BASIC_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            appContext.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    /** The one registered mobile-data observer; a new registration replaces it. */
    private var mobileDataObserver: MobileDataObserver? = null

    /**
     * Watches the global "mobile_data" setting URI, with callbacks on the main looper. The
     * previous observer is unregistered before the new one is added, so repeated updateListeners
     * calls keep exactly one.
     */
    private fun mobileDataOnObserver(context: Context) {
        val uri: Uri = Settings.Global.getUriFor("mobile_data")
        val handler = android.os.Handler(Looper.getMainLooper())
        val observer = MobileDataObserver(context, handler)
        mobileDataObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        context.contentResolver.registerContentObserver(uri, false, observer)
        mobileDataObserver = observer

    }

    @SuppressLint("MissingPermission")
    private fun refreshDataRoamingEnabled(subId: Int?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        if (subId == null) {
            simCard = simCard.copy(relayDataRoamingEnabled = null)
            return
        }

        val enabled: Boolean? = try {
            telephonyManager.createForSubscriptionId(subId).isDataRoamingEnabled
        } catch (_: Exception) {
            null
        }

        simCard = simCard.copy(relayDataRoamingEnabled = enabled)
    }

    /**
     * Returns early with no side effects if the collector is already started or permissions are
     * missing. The subscription listener is registered on the Main dispatcher, and then telephony
     * listeners are set up before STARTED is returned.
     */
    internal override suspend fun collect(): CollectResult {
        if (isStarted.get()) return CollectResult.ALREADY_STARTED

        if (!hasPermissions()) return CollectResult.MISSING_PERMISSIONS

        withContext(Dispatchers.Main) {
            SubscriptionListenerRegistration(this@MobileCollector)
        }

        updateListeners()

        isStarted.set(true)
        return CollectResult.STARTED
    }

    /**
     * The parameter shadows the field of the same name. Cells are seeded from allCellInfo at once,
     * so a snapshot taken before the first callback already has cells. On S and above a
     * TelephonyStateListener runs on mainExecutor; older releases register through
     * ListenerRegistrationLambda on the Main dispatcher.
     */
    @SuppressLint("MissingPermission")
    private fun registerListener(telephonyManager: TelephonyManager) {
        // The default data SIM of now, which may have changed since this object was made.
        val tpm = telephonyManager.createForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId())

        updateSimCardCells(tpm.allCellInfo)

        mobileDataOnObserver(appContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = TelephonyStateListener()

            tpm.registerTelephonyCallback(
                mainExecutor,
                callback
            )

            // Kept so unregisterListener can remove this callback on the next updateListeners or
            // onStop.
            this@MobileCollector.activeListeners = callback

        } else {
            @Suppress("DEPRECATION")
            getScope().launch(Dispatchers.Main) {
                ListenerRegistrationLambda(this@MobileCollector, tpm)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun updateListeners() {
        unregisterListener()
        registerListener(telephonyManager)
    }

    /**
     * Holds the active TelephonyCallback or PhoneStateListener as Any, to cover both API levels;
     * unregisterListener acts only on those two types and ignores null.
     */
    var activeListeners: Any? = null

    private fun unregisterListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && activeListeners is TelephonyCallback
        ) {
            telephonyManager.unregisterTelephonyCallback(
                activeListeners as TelephonyCallback
            )

        } else if (activeListeners is PhoneStateListener) {
            @Suppress("DEPRECATION")
            telephonyManager.listen(
                activeListeners as PhoneStateListener,
                PhoneStateListener.LISTEN_NONE
            )
        }
    }

    @SuppressLint("MissingPermission")
    fun updateSignal(signalStrength: SignalStrength) {
        updateSimCardCells(telephonyManager.allCellInfo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val updatedCells = simCard.registeredCells.map { cell ->

                val strength = signalStrength.cellSignalStrengths.firstOrNull { strength ->
                    when (cell.type) {
                        "NR" -> strength is CellSignalStrengthNr
                        "GSM" -> strength is CellSignalStrengthGsm
                        "LTE" -> strength is CellSignalStrengthLte
                        "CDMA" -> strength is CellSignalStrengthCdma
                        "WCDMA" -> strength is CellSignalStrengthWcdma
                        "TD-SCDMA" -> strength is CellSignalStrengthTdscdma
                        else -> false
                    }
                } ?: return@map cell

                when (strength) {
                    is CellSignalStrengthNr -> {
                        cell.copy(

                            signalStrengthDbm = CellInfoCollector.toValidOrNull(strength.dbm),
                            nrRsrp = CellInfoCollector.toValidOrNull(strength.ssRsrp),
                            nrRsrq = CellInfoCollector.toValidOrNull(strength.ssRsrq),
                            nrSinr = CellInfoCollector.toValidOrNull(strength.ssSinr),
                        )
                    }

                    is CellSignalStrengthLte -> {
                        cell.copy(
                            signalStrengthDbm = CellInfoCollector.toValidOrNull(strength.dbm),
                            lteRsrp = CellInfoCollector.toValidOrNull(strength.rsrp),
                            lteRsrq = CellInfoCollector.toValidOrNull(strength.rsrq),
                            lteRssnr = CellInfoCollector.toValidOrNull(strength.rssnr),
                            lteCqi = CellInfoCollector.toValidOrNull(strength.cqi)
                        )
                    }

                    else -> {
                        cell.copy(
                            signalStrengthDbm = CellInfoCollector.toValidOrNull(strength.dbm)
                        )
                    }
                }
            }


            simCard = simCard.copy(
                registeredCells = updatedCells
            )
        }
    }


    /**
     * A null cell list is treated as empty, so registeredCells becomes whatever collectCells
     * returns for no input.
     */
    fun updateSimCardCells(cellInfoList: List<CellInfo>?) {
        val collectedCells = CellInfoCollector.collectCells(simCard, cellInfoList ?: emptyList())
        simCard = simCard.copy(registeredCells = collectedCells)
        Objects.toString(simCard.registeredCells)
    }

    @SuppressLint("MissingPermission")
    fun updateSimCardServiceMetadata(serviceState: ServiceState) {
        lastServiceState = serviceState
        // 1. Base sim state first
        simCard = simCard.copy(
            simState = determineSimState(serviceState)
        )

        // 2. Only fields that actually exist in ServiceState
        val serviceStatus = ServiceStatus.fromInt(serviceState.state)

        var duplexModeR: DuplexMode = DuplexMode.UNKNOWN
        val carrierNetworkName = serviceState.operatorAlphaLong
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            duplexModeR = DuplexMode.fromInt(serviceState.duplexMode)
        }

        var channelNumbers: List<Int> = listOf()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            channelNumbers = serviceState.cellBandwidths.toList()
        }

        simCard = simCard.copy(
            carrierName = carrierNetworkName,
            isDefaultDataSub = true,
            serviceStatus = serviceStatus,
            isRoaming = serviceState.roaming,
            duplexModeR = duplexModeR,
            perCcBandwidthsR = channelNumbers,
        )

    }


    @SuppressLint("MissingPermission")
    fun updateSimCardNetworkType(networkType: Int, state: Int) {
        try {
            val currentNetworkType = getCurrentNetworkType()
            simCard = simCard.copy(
                isDefaultDataSub = true,
                socket = currentNetworkType,
                simDataState = MobileDataState.fromInt(telephonyManager.dataState)
            )

        } catch (_: Exception) {
            // ignore - guarded by try/catch; leave previous values if exception happens
        }
    }

    /**
     * Caches the info for getCurrentNetworkType. Below Android R the override is taken as 0, and
     * socket changes only when the override maps to a type other than UNKNOWN; otherwise the
     * current socket is kept.
     */
    fun updateSimCardDisplayInfo(telephonyDisplayInfo: TelephonyDisplayInfo) {
        lastDisplayInfo = telephonyDisplayInfo
        val overrideNetworkTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            telephonyDisplayInfo.overrideNetworkType
        } else {
            0
        }

        val networkType = NetworkType.fromOverrideNetworkType(overrideNetworkTypes)
        if (networkType != NetworkType.UNKNOWN) {
            simCard = simCard.copy(
                isDefaultDataSub = true,
                socket = networkType
            )
        }
    }

    /**
     * getAndSet lets teardown run once per start. Subscription, telephony and content listeners
     * are removed, then simCard is rebuilt so stale cells and service fields are dropped;
     * lastServiceState and lastDisplayInfo stay cached.
     */
    override suspend fun onStop() {
        // atomically flip true -> false; if previous value was false, return now
        if (!isStarted.getAndSet(false)) return

        subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionListener)
        unregisterListener()
        mobileDataObserver?.let { appContext.contentResolver.unregisterContentObserver(it) }
        mobileDataObserver = null

        // reset SIM card to initial state
        simCard = getInitializedSimCard(telephonyManager)

    }

    /**
     * onStop does nothing if the collector was not started, and collect then checks permissions
     * again; the CollectResult from collect is discarded.
     */
    override suspend fun reset() {
        onStop()
        collect()
    }

}
