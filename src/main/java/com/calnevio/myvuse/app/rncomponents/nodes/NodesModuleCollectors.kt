/*
 * Turns the SDK's flows into events for JS. Each collector is a suspend function that a flow calls
 * with every value. It builds a WritableMap from that value, with the NodesModule as receiver, and
 * sends it under a fixed event name through the module's sendEvent. ConnectionStatusCollector also
 * updates the module's connecting flag before it sends. ServicesCollector sends nothing: it turns
 * the module's subscriptions on. ScanResultsTransform builds the map that ScanResultsCollector
 * then passes on unchanged.
 */
package com.calnevio.myvuse.app.rncomponents.nodes

import com.calnevio.sdk.age.AgeVerificationResult
import com.calnevio.sdk.ble.BatDevice
import com.calnevio.sdk.ble.BondState
import com.calnevio.sdk.ble.ConnectionState
import com.calnevio.sdk.model.Battery
import com.calnevio.sdk.model.Cloud
import com.calnevio.sdk.model.FindVape
import com.calnevio.sdk.model.Led
import com.calnevio.sdk.model.Lock
import com.calnevio.sdk.model.PuffRecord
import com.calnevio.sdk.payload.PayloadUploadState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The collectors that NodesModule hands to its flows. Each turns a value into one event for JS,
 * with the keys that the module's getters use.
 */
open class EventCollector<T>(
    private val module: NodesModule,
    private val event: String,
    private val body: NodesModule.(T) -> WritableMap,
) : suspend (T) -> Unit {
    /**
     * The body runs with the module as its receiver, so a body can call members such as
     * getDisplayName or getConnecting without naming the module; the map is built in full before
     * sendEvent is called.
     */
    override suspend fun invoke(value: T) = module.sendEvent(event, module.body(value))
}

/**
 * The flag is set before the event goes out and is true only for Connecting, so the states
 * Disconnected, Connecting, Connected give false, true, false.
 */
class ConnectionStatusCollector(module: NodesModule) : EventCollector<ConnectionState>(module, "connectionState", {
    getConnecting().value = it == ConnectionState.Connecting
    writableMapOf("state" to getDisplayName(it))
})

class BondStateCollector(module: NodesModule) :
    EventCollector<BondState>(module, "bondState", { writableMapOf("state" to getDisplayName(it)) })

class UploadStateCollector(module: NodesModule) :
    EventCollector<PayloadUploadState>(module, "uploadState", { writableMapOf("state" to getDisplayName(it)) })

class InstallationStateCollector(module: NodesModule) :
    EventCollector<Int>(module, "installationState", { writableMapOf("progress" to it) })

/**
 * The map arrives already built by ScanResultsTransform and goes to JS as it is.
 */
class ScanResultsCollector(module: NodesModule) : EventCollector<WritableMap>(module, "scanResults", { it })

class BatteryFlowCollector(module: NodesModule) : EventCollector<Battery>(module, "batteryInfo", {
    writableMapOf("level" to it.level, "isCharging" to it.isCharging)
})

class LockFlowCollector(module: NodesModule) :
    EventCollector<Lock>(module, "lockInfo", { writableMapOf("locked" to it.locked) })

class CloudFlowCollector(module: NodesModule) :
    EventCollector<Cloud>(module, "cloudInfo", { writableMapOf("cloudLevel" to it.level) })

class FindVapeFlowCollector(module: NodesModule) : EventCollector<FindVape>(module, "findVapeInfo", {
    writableMapOf("enabled" to it.enabled, "level" to it.level)
})

class LedFlowCollector(module: NodesModule) : EventCollector<Led>(module, "led", { writableMapOf("ledLevel" to it.level) })

/**
 * A new SimpleDateFormat is made for each record, so no formatter instance is shared between
 * calls.
 */
class PuffsCollector(module: NodesModule) : EventCollector<PuffRecord>(module, "puffRecord", {
    // The timestamp reads as getStoredPuffRecords gives it: UTC, English month names.
    val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.ENGLISH)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    // The duration goes as a string, e.g. 1500 becomes "1500"; a timestamp of Date(0) becomes "01
    // Jan 1970, 00:00:00".
    writableMapOf("count" to it.count, "duration" to it.duration.toString(), "powerLevel" to it.powerLevel,
        "timestamp" to sdf.format(it.timestamp))
})

class ErrorFlowCollector(module: NodesModule) :
    EventCollector<String>(module, "deviceError", { writableMapOf("error" to it) })

class LogsFlowCollector(module: NodesModule) : EventCollector<String>(module, "logs", { writableMapOf("log" to it) })

class AgeVerificationCollector(module: NodesModule) : EventCollector<AgeVerificationResult>(module, "ageVerification", {
    writableMapOf("isAgeVerified" to getDisplayName(it))
})

/** Turns the module's subscriptions on when the connected vape's services arrive. */
class ServicesCollector(private val module: NodesModule) : suspend (List<UUID>) -> Unit {
    // Runs once for each list that arrives, so a later non-empty list runs all eight subscriptions
    // again.
    override suspend fun invoke(services: List<UUID>) {
        // An empty list, such as when no vape is connected, turns nothing on.
        if (services.isEmpty()) return
        module.subscribeToBatteryInfo()
        module.subscribeToLockStatus()
        module.subscribeToCloudInfo()
        module.subscribeToPuffRecords()
        module.subscribeToLogRecords()
        module.subscribeToErrorRecords()
        module.subscribeToFindVapeInfo()
        module.subscribeToLed()
    }
}

/** Gives scanResults its body: whether the scanner is scanning, and the vapes that it found. */
class ScanResultsTransform : suspend (List<BatDevice>, Boolean) -> WritableMap {
    /**
     * Each found vape becomes a map of name, address and rssi, kept in the order of results. An
     * empty list still sends the scanning flag, with an empty devices array.
     */
    override suspend fun invoke(results: List<BatDevice>, scanning: Boolean): WritableMap {
        val devices = Arguments.createArray()
        for (device in results) {
            val map = Arguments.createMap()
            map.putString("name", device.name)
            map.putString("address", device.address)
            map.putInt("rssi", device.rssi)
            devices.pushMap(map)
        }
        val body = Arguments.createMap()
        body.putBoolean("scanning", scanning)
        body.putArray("devices", devices)
        return body
    }
}
