package com.calnevio.myvuse.app.rncomponents.nodes

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native base of NodesModule: the one way that its collectors send an event to JS.
 */
abstract class NodesBaseModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    fun sendEvent(eventName: String, body: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, body)
    }
}
