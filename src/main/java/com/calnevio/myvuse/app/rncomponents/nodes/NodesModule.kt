/*
 * Connects a Bluetooth device SDK to React Native, exposing it to JS as the native module
 * "NodesSDK". JS calls the @ReactMethod functions. Most of them launch a coroutine in the process
 * lifecycle scope, call one client, the scanner, bonding or a repository, and then settle a
 * Promise or call a success or error Callback with a map built by writableMapOf. Separately, init
 * starts one long-running collection per SDK flow, and each hands its values to a collector object
 * built around this module. Several operations go to top-level helpers that receive the module and
 * the promise or callbacks and reach its state through the public getters. The getDisplayName
 * overloads turn SDK states into the strings JS sees.
 */
package com.calnevio.myvuse.app.rncomponents.nodes

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.FirmwareManager
import com.calnevio.sdk.age.AgeVerificationResult
import com.calnevio.sdk.age.AgeVerifier
import com.calnevio.sdk.ble.BatDevice
import com.calnevio.sdk.ble.BatScanner
import com.calnevio.sdk.ble.BondState
import com.calnevio.sdk.ble.Bonding
import com.calnevio.sdk.ble.ConnectionState
import com.calnevio.sdk.ble.GattManager
import com.calnevio.sdk.client.BatteryClient
import com.calnevio.sdk.client.CloudClient
import com.calnevio.sdk.client.DeviceInfoClient
import com.calnevio.sdk.client.ErrorClient
import com.calnevio.sdk.client.FindVapeClient
import com.calnevio.sdk.client.HapticClient
import com.calnevio.sdk.client.LedClient
import com.calnevio.sdk.client.LockClient
import com.calnevio.sdk.client.LogsClient
import com.calnevio.sdk.client.PuffsClient
import com.calnevio.sdk.client.ResetClient
import com.calnevio.sdk.client.TimeClient
import com.calnevio.sdk.devices.EPod2
import com.calnevio.sdk.domain.Configuration
import com.calnevio.sdk.model.DeviceTime
import com.calnevio.sdk.model.Lock
import com.calnevio.sdk.payload.PayloadUploadState
import com.calnevio.sdk.payload.PayloadUploader
import com.calnevio.sdk.persistence.repository.BatDevicesRepository
import com.calnevio.sdk.persistence.repository.PuffRecordRepository
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Every SDK dependency is injected through the constructor. The public ones (cloudClient,
 * findVapeClient, lockClient, ledClient, firmwareManager) are public so the top-level helpers that
 * receive this module can reach them.
 */
class NodesModule(
    private val reactContext: ReactApplicationContext,
    private val batteryClient: BatteryClient,
    val cloudClient: CloudClient,
    private val deviceInfoClient: DeviceInfoClient,
    private val errorClient: ErrorClient,
    val findVapeClient: FindVapeClient,
    val lockClient: LockClient,
    private val puffsClient: PuffsClient,
    private val logsClient: LogsClient,
    private val timeClient: TimeClient,
    private val scanner: BatScanner,
    private val gattManager: GattManager,
    private val puffsRepository: PuffRecordRepository,
    private val bonding: Bonding,
    private val batDevicesRepository: BatDevicesRepository,
    private val ageVerifier: AgeVerifier,
    private val payloadUploader: PayloadUploader,
    val ledClient: LedClient,
    val firmwareManager: FirmwareManager,
    private val resetClient: ResetClient,
    private val hapticClient: HapticClient,
): NodesBaseModule(reactContext) {

    /**
     * JS looks the module up by this string, so renaming it breaks every caller on the JS side.
     */
    override fun getName(): String {
        return "NodesSDK"
    }

    var TAG = "NodesModule"

    private var job = Job()
    /**
     * Uses a SupervisorJob, so one failed child does not cancel the others, and Main.immediate,
     * which runs on the main thread without re-dispatch when already there. This class launches
     * nothing in it; the scope is handed out through getApplicationScope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Bluetooth
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Reads the scanner's own state flow directly, so it is true only while the scanner reports it
     * is scanning, including during the fixed window in _startScanner.
     */
    private val scanning: StateFlow<Boolean> = scanner.scanningStateFlow

    /**
     * Starts false and is never assigned in this class. getConnecting returns the mutable flow
     * itself, so any holder of the module can set it.
     */
    private val connecting = MutableStateFlow(false)

    /**
     * Kept as a plain Flow. connect calls first() on it to sample the current state before
     * deciding whether to call gattManager.connect.
     */
    private val connectionState: Flow<ConnectionState> = gattManager.connectionStatusStateFlow

    /**
     * Runs once when the module is built. It applies the SDK configuration and then starts every
     * flow collection before JS can call any method.
     */
    init {
        Log.d(TAG, "[NodesModule.init()]")

        // Same call that setAutoReconnectionConfig makes, where the first argument is its enabled
        // flag, so the module starts with that flag true until JS changes it.
        BatSdk.settingsManager.applyConfiguration(Configuration(true, false))

        // Each flow gets its own launch in the process-wide lifecycle scope, so the collections
        // live as long as the process, not the React context. A flow that throws ends only its own
        // collection: the catch logs it and nothing restarts it. The catch takes Throwable, so a
        // cancellation is also just logged.
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // collectLatest cancels the collector's work on the previous value when a new one
                // arrives, so only the newest connection state is guaranteed to be handled fully.
                gattManager.connectionStatusStateFlow.collectLatest(ConnectionStatusCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG, "[gattManager.connectionStatusStateFlow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                bonding.bondStateFlow.collectLatest(BondStateCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG, "[bonding.bondStateFlow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                payloadUploader.uploadStateFlow.collectLatest(UploadStateCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG, "[payloadUploader.uploadStateFlow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // Plain collect here, unlike the connection and bond flows, so every installation
                // state is handled in order, even if handling one suspends.
                firmwareManager.installationStateFlow.collect(InstallationStateCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG, "[firmwareManager.installationStateFlow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // combine waits until both the results flow and the scanning flow have emitted
                // once. After that it emits on a change to either, so the collector sees new
                // results and also scanning turning on or off.
                combine(
                    scanner.resultsStateFlow,
                    scanner.scanningStateFlow,
                    ScanResultsTransform()
                ).collectLatest(ScanResultsCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[scanner] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                BatSdk.servicesFlow.collectLatest(ServicesCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[BatSdk.servicesFlow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                batteryClient.flow.collectLatest(BatteryFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[batteryClient.flow] Exception from the flow: $e")
            }

        }
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                lockClient.flow.collectLatest(LockFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[lockClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // Uses collect, so every cloud value reaches the collector. The LED, puff, error,
                // logs and age flows below do the same, while battery, lock and find-vape use
                // collectLatest.
                cloudClient.flow.collect(CloudFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[cloudClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                findVapeClient.flow.collectLatest(FindVapeFlowCollector(this@NodesModule))
            } catch (e: Throwable) {
                Log.d(TAG,"[findVapeClient.flow] Exception from the flow: $e")
            }
        }


        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                ledClient.flow.collect(LedFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[ledClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // The destructuring keeps only the first component of each emitted pair, so the
                // collector receives the record alone and the second component is dropped.
                puffsClient.flow.map { (record, _) -> record }.collect(PuffsCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[puffsClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                errorClient.flow.collect(ErrorFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[errorClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                logsClient.flow.collect(LogsFlowCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[logsClient.flow] Exception from the flow: $e")
            }
        }

        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                ageVerifier.verificationResultStateFlow.collect(AgeVerificationCollector(this@NodesModule));
            } catch (e: Throwable) {
                Log.d(TAG,"[ageVerifier.verificationResultStateFlow] Exception from the flow: $e")
            }
        }
    }

    fun getScanning(): StateFlow<Boolean> = scanning

    fun getConnecting(): MutableStateFlow<Boolean> = connecting

    fun getConnectionState(): Flow<ConnectionState> = connectionState

    fun getApplicationScope(): CoroutineScope = applicationScope

    /**
     * Looked up from the system BluetoothManager on first use and then cached. The adapter can be
     * null on hardware without Bluetooth. Callers apply !!, so the NullPointerException lands in
     * their catch and becomes a rejection.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? {

        if (bluetoothAdapter == null) {
            bluetoothAdapter =
                (reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        }

        return bluetoothAdapter
    }

    /**
     * Has no promise or callback, so JS learns nothing from the call itself. init separately
     * collects ageVerifier.verificationResultStateFlow.
     */
    @ReactMethod
    fun doSecureAV(url: String, userId: String, token: String){
        ageVerifier.verify(url,userId,token)
    }

    @ReactMethod
    fun startReset(promise: Promise) {
        Log.d(TAG,"[startReset]")
        // The promise resolves true only after resetClient.write returns. Any exception from the
        // write rejects it instead.
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                resetClient.write(Unit);
                promise.resolve(true);
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Only logs and hands the uri, the module and the promise to NodesModuleStartFOTA. Settling
     * the promise is left entirely to that function.
     */
    @ReactMethod
    fun startFOTA(uri: String, promise: Promise) {
        Log.d(TAG,"[startFOTA] uri: $uri")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleStartFOTA(uri, this@NodesModule, promise)
        }
    }

    @ReactMethod
    fun startMarketEnable(payloadCode: String, countryCode: String, url: String, userId: String, token: String, promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            Log.d(TAG,"[startMarketEnable] Starting market enable")
            try {
                // toUInt throws NumberFormatException for input such as "-1", "12a" or anything
                // above 4294967295. That exception is an Exception, so the promise is rejected
                // before any upload starts. A valid input such as "42" is passed through as 42u.
                payloadUploader.upload(
                    packet = payloadCode.toUInt(),
                    countryCode = countryCode,
                    url = url,
                    userId = userId,
                    token = token
                )
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e("[startMarketEnable] Error: ", e.toString())
                promise.reject(e)
            }
        }
    }

    /**
     * Clears old results, scans with a service filter, waits 15000 ms (15 s) and stops. Calls are
     * not serialised: a second start within the window clears the results, but the first call's
     * stop still fires 15 s after the first start and cuts the second window short.
     */
    suspend fun _startScanner() {
        Log.d(TAG, "[_startScanner] Starting scanner")
        try {
            // Only devices advertising the EPod2 vaping service UUID pass the filter.
            val filters = listOf(EPod2.vapingService.uuid)
            // Clearing before start means the combined results flow reports only devices found in
            // this scan.
            scanner.clear()
            scanner.start(filters)

            // Scan for a fixed window, then stop
            delay(15000)

            // Runs only when the delay finishes normally. A stopScanner call during the wait stops
            // scanning early, and this line then calls stop again.
            scanner.stop()
        } catch (e: Exception) {
            Log.d(TAG, "[_startScanner] $e")
        }
    }

    /**
     * Stops at once, without waiting for the 15 s window in _startScanner. The coroutine that is
     * waiting is not cancelled.
     */
    @ReactMethod
    fun stopScanner() {
        Log.d(TAG, "[stopScanner] Stopping scanner")
        scanner.stop()
    }

    /**
     * Fire-and-forget: no promise, so JS sees progress only through the scanning and results flows
     * collected in init.
     */
    @ReactMethod
    fun startScanner() {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            _startScanner()
        }
    }

    /**
     * Runs synchronously, on the bridge thread. Resolving true means bonding.bond returned without
     * throwing, not that the bond completed. Bond progress comes through bonding.bondStateFlow,
     * which init collects.
     */
    @ReactMethod
    fun bondDevice(deviceName: String, deviceAddress: String, promise: Promise) {
        try {
            bonding.bond(BatDevice(deviceName, deviceAddress, 0))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun connect(deviceAddress: String, connectOnly: Boolean = false, promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address such as
                // "AB:CD". That exception, like the NullPointerException from a missing adapter,
                // is caught below and rejects the promise.
                val remoteDevice = getBluetoothAdapter()!!.getRemoteDevice(deviceAddress) ?: return@launch
                // A device that is not bonded, or still bonding, gets createBond first. If
                // createBond returns false the promise is rejected and no GATT connect is
                // attempted. Already bonded devices skip this step.
                if (remoteDevice.bondState == BluetoothDevice.BOND_NONE || remoteDevice.bondState == BluetoothDevice.BOND_BONDING) {if (!remoteDevice.createBond()) {promise.reject("createBond() error"); return@launch} }
                // connectOnly connects unconditionally, even when the current state is already
                // Connected.
                if (connectOnly) {gattManager.connect(remoteDevice.address)}
                else {
                    // first() suspends until the flow emits once and then takes that value, which
                    // for the underlying state flow is its current state.
                    val currentConnectionState = connectionState.first();
                    // Compares the display string rather than the type. Changing the "Connected"
                    // text in getDisplayName would make this branch reconnect devices that are
                    // already connected.
                    if (currentConnectionState?.let { getDisplayName(it) } != "Connected") {gattManager.connect(remoteDevice.address)}
                    else {Log.d(TAG, "[connect] remote device already connected")}
                }
                // Resolves as soon as gattManager.connect returns or is skipped. The link coming
                // up is reported through the connection status flow, not through this promise.
                promise.resolve(true)
            } catch(e: Exception) {
                promise.reject("connect exception: $e");
            }
        }
    }

    /**
     * No promise: the result appears only through the connection status flow.
     */
    @ReactMethod
    fun disconnect() {
        gattManager.disconnect()
    }

    /**
     * The check and the promise are handed to NodesModuleConnectedCheck, which must settle the
     * promise.
     */
    @ReactMethod
    fun isConnected(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleConnectedCheck(promise, this@NodesModule)
        }
    }

    /**
     * The subscribe functions are not exposed to JS, so other native code calls them. Each only
     * enables subscription on one client and nothing here disables it again. Time, device info,
     * reset and haptic clients have no such function.
     */
    fun subscribeToBatteryInfo() {
        batteryClient.setSubscriptionEnabled(true)
    }

    fun subscribeToLockStatus() {
        lockClient.setSubscriptionEnabled(true)
    }

    fun subscribeToCloudInfo() {
        cloudClient.setSubscriptionEnabled(true)
    }

    fun subscribeToPuffRecords() {
        puffsClient.setSubscriptionEnabled(true)
    }

    fun subscribeToLogRecords() {
        logsClient.setSubscriptionEnabled(true)
    }

    fun subscribeToErrorRecords() {
        errorClient.setSubscriptionEnabled(true)
    }

    fun subscribeToFindVapeInfo() {
        findVapeClient.setSubscriptionEnabled(true)
    }

    fun subscribeToLed() {
        ledClient.setSubscriptionEnabled(true)
    }

    /**
     * The read result is turned into a map. When read returns null the let block is skipped and
     * the promise resolves with an empty map, so JS must treat missing keys as no data. The get
     * methods below follow the same rule.
     */
    @ReactMethod
    fun getBatteryInfo(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                val map = writableMapOf()
                // also logs the raw value, null included, before it is unpacked.
                batteryClient.read().also { Log.d(TAG, "[getBatteryInfo] data $it") }?.let { data ->
                    map.putInt("level", data.level)
                    map.putBoolean("isCharging", data.isCharging)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Exposes the client's level under the key "cloudLevel", not "level".
     */
    @ReactMethod
    fun getCloudInfo(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var map = writableMapOf()
                cloudClient.read().also { Log.d(TAG, "[getCloudInfo] data $it") }?.let { data ->
                    map.putInt("cloudLevel", data.level)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    @ReactMethod
    fun getLockInfo(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var map = writableMapOf()
                lockClient.read().also { Log.d(TAG, "[getLockInfo] data $it") }?.let { data ->
                    map.putBoolean("locked", data.locked)
                }
                promise.resolve(map);
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Firmware major and minor, software revision and board classification go in as ints and the
     * serial number as a string, all from one read.
     */
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var map = writableMapOf()
                deviceInfoClient.read().also { Log.d(TAG, "[getDeviceInfo] data $it") }?.let { data ->
                    map.putInt("firmwareMajor", data.firmwareMajor)
                    map.putInt("firmwareMinor", data.firmwareMinor)
                    map.putInt("swRevision", data.swRevision)
                    map.putInt("boardClassification", data.boardClassification)
                    map.putString("serialNumber", data.serialNumber)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    @ReactMethod
    fun getLed(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var map = writableMapOf()
                ledClient.read().also { Log.d(TAG, "[getLed] data $it") }?.let { data ->
                    map.putInt("ledLevel", data.level)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Each MSS code and payload is sent both as an int and as the client's own hex string, so JS
     * receives four keys or an empty map.
     */
    @ReactMethod
    fun getDeviceMss(promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var map = writableMapOf()
                deviceInfoClient.getDeviceMSSPayload().also { Log.d(TAG, "[getDeviceMss] data $it") }?.let { data ->
                    map.putInt("code", data.code)
                    map.putString("codeHex", data.codeHex)
                    map.putInt("payload", data.payload)
                    map.putString("payloadHex", data.payloadHex)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }
    }

    /**
     * Reports through two callbacks rather than a promise, so the JS side must supply both.
     */
    @ReactMethod
    fun getDeviceTime(onSuccess: Callback, onError: Callback) {
        Log.d(TAG,"[getDeviceTime]")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // If read returns null or has no dateTime, the value is null and writableMapOf
                // stores it with putNull. JS then gets {datetime: null} instead of an error.
                onSuccess.invoke(writableMapOf("datetime" to timeClient.read()?.dateTime?.toString()))
            } catch (e: Exception) {
                onError.invoke(writableMapOf("error" to e.toString()))
            }
        }
    }

    /**
     * Builds one map per stored puff record and passes the array to onSuccess. A null list from
     * the repository skips the loop and yields an empty array.
     */
    @ReactMethod
    fun getStoredPuffRecords(onSuccess: Callback, onError: Callback) {
        Log.d(TAG,"[getStoredPuffRecords]")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                val puffRecords: WritableArray = Arguments.createArray()
                val puffRecordsList = puffsRepository.getPuffRecords()
                puffRecordsList?.forEach {
                    Log.d(TAG, "[getStoredPuffRecords] $it")
                    val map: WritableMap = Arguments.createMap()
                    // Pattern gives a two-digit day, English short month, four-digit year and
                    // 24-hour time. The zone is forced to UTC, so the text does not follow the
                    // phone's zone. The formatter is rebuilt for every record.
                    var sdf = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.ENGLISH);
                    sdf.timeZone = TimeZone.getTimeZone("UTC");
                    var timestampString = sdf.format(it.timestamp);

                    map.putInt("count", it.count)
                    map.putString("duration", it.duration.toString())
                    map.putInt("powerLevel", it.powerLevel)
                    map.putString("timestamp", timestampString)
                    // The unformatted timestamp is sent as well, so JS can parse it itself rather
                    // than re-parse the UTC display string.
                    map.putString("timestamp_orig", it.timestamp.toString())
                    puffRecords.pushMap(map)
                }
              onSuccess.invoke(puffRecords)
            } catch (e: Exception) {
                val map = writableMapOf("error" to e.toString())
                onError.invoke(map)
            }
        }
    }

    @ReactMethod
    fun getLogs(promise: Promise) {
        Log.d(TAG,"[getLogs]")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // Kotlin's toString on a null value gives the text "null", so an empty read
                // resolves with that string instead of rejecting.
                val result = logsClient.read().toString();
                promise.resolve(result);
            } catch (e: Exception) {
                promise.reject("getLogs exception", e);
            }
        }
    }

    /**
     * Clears only the local repository copy of the records. The promise resolves true once the
     * delete returns, and a failure rejects with the exception's text, not the exception itself.
     */
    @ReactMethod
    fun deleteStoredPuffRecords(promise: Promise) {
        Log.d(TAG,"[deleteStoredPuffRecords]")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                puffsRepository.deleteAllPuffRecords();
                promise.resolve(true);
            } catch (e: Exception) {
                promise.reject(e.toString());
            }
        }
    }


    @ReactMethod
    fun updateDeviceTime(onSuccess: Callback, onError: Callback) {
        Log.d(TAG,"[updateDeviceTime]")
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                // Calendar.getInstance already holds the current instant, and setTime(Date()) sets
                // it to practically the same moment. The phone clock at the time of the call is
                // what gets written.
                val cal: Calendar = Calendar.getInstance()
                cal.setTime(Date())
                // The success map echoes the value that was written, formatted by Date.toString in
                // the phone's default zone, rather than re-reading the device.
                var ts = DeviceTime(dateTime = cal.time);
                timeClient.write(ts)
                onSuccess.invoke(writableMapOf(
                    "datetime" to ts.dateTime.toString()
                ))
            } catch (e: Exception) {
                val map = writableMapOf("error" to e.toString())
                onError.invoke(map)
            }
        }
    }

    /**
     * Reapplies the whole configuration, so the second argument is always reset to false, the same
     * value init uses.
     */
    @ReactMethod
    fun setAutoReconnectionConfig(enabled: Boolean) {
        Log.d(TAG,"[setAutoReconnectionConfig] enabled=$enabled")
        BatSdk.settingsManager.applyConfiguration(Configuration(enabled, false));
    }

    /**
     * Delegates to NodesModuleSetLed, which receives the promise and must settle it.
     */
    @ReactMethod
    fun setLed(level: Int, promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleSetLed(level, this@NodesModule, promise);
        }
    }

    /**
     * Same delegation pattern, with callbacks: NodesModuleSetLockInfo must call onSuccess or
     * onError.
     */
    @ReactMethod
    fun setLockInfo(enabled: Boolean, onSuccess: Callback, onError: Callback) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleSetLockInfo(enabled, this@NodesModule, onSuccess, onError);
        }
    }
    /**
     * Reports locked=true as soon as the write returns, taken from the value sent, not read back
     * from the device. unlock below mirrors this with false.
     */
    @ReactMethod
    fun lock(onSuccess: Callback, onError: Callback) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var state = Lock(locked = true);
                lockClient.write(state);
                var map = writableMapOf(
                    "locked" to state.locked
                )
                onSuccess.invoke(map);
            } catch (e: Exception) {
                val map = writableMapOf("error" to e.toString())
                onError.invoke(map)
            }
        }
    }
    @ReactMethod
    fun unlock(onSuccess: Callback, onError: Callback) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                var state = Lock(locked = false)
                lockClient.write(state)
                var map = writableMapOf(
                    "locked" to state.locked
                )
                onSuccess.invoke(map)
            } catch (e: Exception) {
                val map = writableMapOf("error" to e.toString())
                onError.invoke(map)
            }
        }
    }

    /**
     * Passes enabled and level unchanged to NodesModuleSetFindVapeConfig; no range check is made
     * here.
     */
    @ReactMethod
    fun setFindVapeConfig(enabled: Boolean, level: Int, promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleSetFindVapeConfig(enabled, level, this@NodesModule, promise);
        }
    }

    /**
     * Passes the level unchanged to NodesModuleSetCloudInfo, which settles the promise.
     */
    @ReactMethod
    fun setCloudInfo(level: Int, promise: Promise) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            NodesModuleSetCloudInfo(level, this@NodesModule, promise);
        }
    }

    @ReactMethod
    fun checkAgeVerification(onSuccess: Callback, onError: Callback) {
        ProcessLifecycleOwner.get().lifecycle.coroutineScope.launch {
            try {
                val state = ageVerifier.checkVerification();
                val map = writableMapOf()
                // A null result leaves the map empty. Otherwise "isAgeVerified" holds a display
                // string such as "Unlocked" or "NotReady", not a boolean.
                state?.let { map.putString("isAgeVerified", getDisplayName(it)) };
                onSuccess.invoke(map);
            } catch (e: Exception) {
                val map = writableMapOf("error" to e.toString())
                onError.invoke(map)
            }
        }
    }

    @ReactMethod
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun refreshCache(promise: Promise) {
        Log.d(TAG,"[refreshCache] refreshing cache")
        // BluetoothGatt.refresh() is hidden, so it is reached via reflection
        val refresh: Method? = gattManager.gatt?.javaClass?.getMethod("refresh")
        refresh?.invoke(gattManager.gatt)
        promise.resolve(true);
    }

    /**
     * Compares addresses ignoring case, so "aa:bb:cc:dd:ee:ff" matches a bonded device reported in
     * upper case. Only devices already in the adapter's bonded set count.
     */
    @ReactMethod
    fun isDeviceBonded(deviceMac: String, promise: Promise) {
        Log.d(TAG,"[isDeviceBonded]")
        try {
            val pairedDevices: Set<BluetoothDevice> = getBluetoothAdapter()!!.getBondedDevices()
            for (bt in pairedDevices) {
                if (bt.address.equals(deviceMac, true)) {promise.resolve(true)}
            }
            promise.resolve(false)
        } catch(e: Exception) {
            promise.reject("isDeviceBonded exception", e);
        }
    }

    @ReactMethod
    fun isVapingClientReady(clientName: String, promise: Promise) {
        // Name matching is exact and case-sensitive: "LED" checks the LED client, but "led" falls
        // to else and resolves false. Logs and error clients have no entry, so their names also
        // give false.
        val ready = when (clientName) {
            "LED" -> ledClient.isReady()
            "FIND" -> findVapeClient.isReady()
            "LOCK" -> lockClient.isReady()
            "TIME" -> timeClient.isReady()
            "CLOUD" -> cloudClient.isReady()
            "PUFFS" -> puffsClient.isReady()
            "RESET" -> resetClient.isReady()
            "BATTERY" -> batteryClient.isReady()
            "DEVICE_INFO" -> deviceInfoClient.isReady()
            "HAPTIC" -> hapticClient.isReady()
            else -> false
        }
        promise.resolve(ready)
    }

    /**
     * Builds a React Native map from key/value pairs, picking the put method from each value's
     * runtime type. Only null, Boolean, Double, Int, String, WritableMap and WritableArray are
     * accepted. A Long such as 5L or a Float throws IllegalArgumentException, which the callers
     * above catch and report as an error.
     */
    fun writableMapOf(vararg values: Pair<String, Any?>): WritableMap {
        val map = Arguments.createMap()
        for ((key, value) in values) {
            // Checks run in this order, so a null value becomes an explicit null entry instead of
            // being skipped.
            when (value) {
                null -> map.putNull(key)
                is Boolean -> map.putBoolean(key, value)
                is Double -> map.putDouble(key, value)
                is Int -> map.putInt(key, value)
                is String -> map.putString(key, value)
                is WritableMap -> map.putMap(key, value)
                is WritableArray -> map.putArray(key, value)
                else -> throw IllegalArgumentException("Unsupported value type ${value::class.java.name} for key [$key]")
            }
        }
        return map
    }

    /**
     * These strings are what JS receives and what connect compares against. The when has no else,
     * so adding a new state type makes this fail to compile until it gets a branch.
     */
    fun getDisplayName(state: ConnectionState): String = when (state) {
        // Connecting is matched by equality, as a single object, while the other branches match by
        // type with is.
        ConnectionState.Connecting -> "Connecting"
        is ConnectionState.Connected -> "Connected"
        is ConnectionState.Disconnecting -> "Disconnecting"
        is ConnectionState.Disconnected -> "Disconnected"
    }

    /**
     * Maps each upload state to its own name, which the upload state handling can pass on to JS.
     */
    fun getDisplayName(state: PayloadUploadState): String = when (state) {
        is PayloadUploadState.Idle -> "Idle"
        is PayloadUploadState.ReadingChallenge -> "ReadingChallenge"
        PayloadUploadState.WaitingForPayload -> "WaitingForPayload"
        is PayloadUploadState.WaitingForStart -> "WaitingForStart"
        is PayloadUploadState.WaitingForChunkAcceptance -> "WaitingForChunkAcceptance"
        is PayloadUploadState.Finishing -> "Finishing"
    }

    /**
     * Both error variants collapse to short strings, with CharacteristicsAreNotReady reported as
     * "NotReady", so JS cannot tell other errors apart beyond "Error".
     */
    fun getDisplayName(result: AgeVerificationResult): String = when (result) {
        is AgeVerificationResult.Unknown -> "Unknown"
        is AgeVerificationResult.Unlocked -> "Unlocked"
        is AgeVerificationResult.Locked -> "Locked"
        is AgeVerificationResult.Error.CharacteristicsAreNotReady -> "NotReady"
        AgeVerificationResult.Error.Generic -> "Error"
    }

    /**
     * Bonding is compared by equality and the rest by type. As with the other overloads, a new
     * bond state needs a branch here.
     */
    fun getDisplayName(state: BondState): String = when (state) {
        is BondState.Default -> "Default"
        BondState.Bonding -> "Bonding"
        is BondState.Bonded -> "Bonded"
        is BondState.Failed -> "Failed"
    }
}
