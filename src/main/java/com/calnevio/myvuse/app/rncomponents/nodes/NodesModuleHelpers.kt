package com.calnevio.myvuse.app.rncomponents.nodes

import com.calnevio.sdk.ble.ConnectionState
import com.calnevio.sdk.model.Cloud
import com.calnevio.sdk.model.FindVape
import com.calnevio.sdk.model.Led
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.flow.first

/**
 * The helpers that NodesModule hands its promise or callbacks to. Each settles what it is handed,
 * as the module's own methods do.
 */
private suspend fun settle(promise: Promise, action: suspend () -> Unit) {
    try {
        action()
        promise.resolve(true)
    } catch (e: Exception) {
        promise.reject(e)
    }
}

suspend fun NodesModuleSetLed(level: Int, module: NodesModule, promise: Promise) =
    settle(promise) { module.ledClient.write(Led(level)) }

suspend fun NodesModuleSetFindVapeConfig(enabled: Boolean, level: Int, module: NodesModule, promise: Promise) =
    settle(promise) { module.findVapeClient.write(FindVape(enabled, level)) }

suspend fun NodesModuleSetCloudInfo(level: Int, module: NodesModule, promise: Promise) =
    settle(promise) { module.cloudClient.write(Cloud(level)) }

suspend fun NodesModuleStartFOTA(uri: String, module: NodesModule, promise: Promise) =
    settle(promise) { module.firmwareManager.install(uri) }

/** Locks or unlocks the vape through the module's own lock and unlock. */
fun NodesModuleSetLockInfo(enabled: Boolean, module: NodesModule, onSuccess: Callback, onError: Callback) =
    if (enabled) module.lock(onSuccess, onError) else module.unlock(onSuccess, onError)

suspend fun NodesModuleConnectedCheck(promise: Promise, module: NodesModule) {
    promise.resolve(module.getConnectionState().first() is ConnectionState.Connected)
}
