package com.calnevio.myvuse.app.rncomponents.nodes

import android.os.Looper
import com.calnevio.sdk.Vape
import com.calnevio.sdk.devices.EPod2
import com.calnevio.sdk.model.Battery
import com.calnevio.sdk.model.PuffRecord
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Date
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The JS host's part: React Native's JS maps, which are native code, stand in as its Java-only maps. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/**
 * The JS host's part: the context that React Native hands the module, and JS's promises and
 * callbacks. Each event and answer that JS hears is kept, under its name, and printed if [print].
 */
class JsHost(private val print: Boolean = false) : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
    val heard = mutableListOf<Pair<String, Any?>>()
    val module = NodesPackage().createNativeModules(this).single() as NodesModule

    private fun hear(what: String, value: Any?) {
        heard += what to value
        if (print) println("$what: $value")
    }

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> hear(name, data) })

    /** A promise settles once, as React Native's does: what comes after is dropped. */
    fun promise(call: String): Promise {
        var settled = false
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            if (!settled) hear("$call ${method.name}", args[0])
            settled = true
            null
        } as Promise
    }

    fun callback(call: String) = Callback { args -> hear(call, args[0]) }

    /** Lets the phone's main thread run for [seconds]. */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("JS heard nothing more: $heard")
    }

    /** Takes what JS heard first under [what], waiting for it while the SDK's work goes on. */
    fun answer(what: String): Any? {
        waitFor { heard.any { it.first == what } }
        return heard.removeAt(heard.indexOfFirst { it.first == what }).second
    }

    /** The events named [name] that JS heard, once there are [atLeast]. */
    fun events(name: String, atLeast: Int = 0): List<JavaOnlyMap> {
        waitFor { heard.count { it.first == name } >= atLeast }
        return heard.filter { it.first == name }.map { it.second as JavaOnlyMap }
    }

    /** The phone bonds with the vape at [address] when asked to. */
    fun bondable(address: String) {
        shadowOf(module.getBluetoothAdapter()!!.getRemoteDevice(address)).setCreatedBond(true)
    }
}

/** One run of the module, as JS would call it: `mvn -q test -Dtest=NodesExample`. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class NodesExample {
    @Test
    fun run() {
        Vape.inRange += Vape.Advertisement("ePod 2", "C0:FF:EE:00:00:01", -52, listOf(EPod2.vapingService.uuid))
        Vape.inRange += Vape.Advertisement("Speaker", "C0:FF:EE:00:00:02", -70, listOf(UUID.randomUUID()))
        Vape.values["BATTERY"] = Battery(80, false)
        val host = JsHost(print = true)
        val module = host.module
        println("module: ${module.name}")
        module.startScanner()
        host.idle(15)
        host.bondable("C0:FF:EE:00:00:01")
        module.connect("C0:FF:EE:00:00:01", false, host.promise("connect"))
        host.answer("connect resolve")
        module.getBatteryInfo(host.promise("getBatteryInfo"))
        host.answer("getBatteryInfo resolve")
        module.setLed(3, host.promise("setLed"))
        host.answer("setLed resolve")
        module.getLed(host.promise("getLed"))
        host.answer("getLed resolve")
        module.lock(host.callback("lock"), host.callback("lock error"))
        host.answer("lock")
        Vape.send("PUFFS", PuffRecord(1, 1200, 3, Date()))
        module.getStoredPuffRecords(host.callback("getStoredPuffRecords"), host.callback("getStoredPuffRecords error"))
        host.answer("getStoredPuffRecords")
        module.disconnect()
        host.idle()
    }
}
