/*
 * Stand-in for the maker's SDK clients: each reaches one value of the connected vape (the stand-in
 * com.calnevio.sdk.Vape) under its key, and hears what the vape sends under it.
 */
@file:Suppress("UNCHECKED_CAST")

package com.calnevio.sdk.client

import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.Vape
import com.calnevio.sdk.model.Battery
import com.calnevio.sdk.model.Cloud
import com.calnevio.sdk.model.DeviceInfo
import com.calnevio.sdk.model.DeviceTime
import com.calnevio.sdk.model.FindVape
import com.calnevio.sdk.model.Led
import com.calnevio.sdk.model.Lock
import com.calnevio.sdk.model.MssPayload
import com.calnevio.sdk.model.PuffRecord
import com.calnevio.sdk.persistence.repository.PuffRecordRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

abstract class VapeClient<T : Any>(private val key: String) {
    private var subscribed = false

    /** What the connected vape sends while the subscription is on. */
    val flow: Flow<T> = Vape.sent.filter { (from, _) -> from == key && subscribed && isReady() }
        .map { (_, value) -> received(value) }

    fun isReady() = BatSdk.connected != null

    fun setSubscriptionEnabled(enabled: Boolean) {
        subscribed = enabled
    }

    suspend fun read(): T? = BatSdk.vape()[key] as T?

    open suspend fun write(value: T) {
        BatSdk.vape()[key] = value
    }

    protected open fun received(value: Any): T = value as T
}

class BatteryClient : VapeClient<Battery>("BATTERY")
class CloudClient : VapeClient<Cloud>("CLOUD")
class ErrorClient : VapeClient<String>("ERROR")
class FindVapeClient : VapeClient<FindVape>("FIND")
class HapticClient : VapeClient<Any>("HAPTIC")
class LedClient : VapeClient<Led>("LED")
class LockClient : VapeClient<Lock>("LOCK")
class LogsClient : VapeClient<String>("LOGS")
class TimeClient : VapeClient<DeviceTime>("TIME")

class DeviceInfoClient : VapeClient<DeviceInfo>("DEVICE_INFO") {
    suspend fun getDeviceMSSPayload() = BatSdk.vape()["MSS"] as MssPayload?
}

class ResetClient : VapeClient<Unit>("RESET") {
    /** Sets the vape's settings back to unset. */
    override suspend fun write(value: Unit) {
        BatSdk.vape().keys.removeAll(listOf("CLOUD", "FIND", "LED", "LOCK"))
    }
}

class PuffsClient(private val repository: PuffRecordRepository) : VapeClient<Pair<PuffRecord, Int>>("PUFFS") {
    /** Stores each puff record that the vape sends; the pair gives it with the count stored. */
    override fun received(value: Any) = (value as PuffRecord).let { it to repository.save(it) }
}
