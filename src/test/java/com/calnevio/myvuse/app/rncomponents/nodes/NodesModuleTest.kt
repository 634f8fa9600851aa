/*
 * Drives the module as JS would, under Robolectric. JsHost records each event and promise or
 * callback answer by name, and its answer and events methods wait on the main looper until the
 * entry appears. Vape and BatSdk are objects whose state outlives a test, so each test first
 * resets what is in range and what the vape holds, and disconnects at the end. Numbers in the
 * expected maps are written as doubles so that they compare equal to what the module puts in its
 * maps.
 */
package com.calnevio.myvuse.app.rncomponents.nodes

import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.Vape
import com.calnevio.sdk.devices.EPod2
import com.calnevio.sdk.model.Battery
import com.calnevio.sdk.model.Cloud
import com.calnevio.sdk.model.DeviceInfo
import com.calnevio.sdk.model.FindVape
import com.calnevio.sdk.model.Led
import com.calnevio.sdk.model.Lock
import com.calnevio.sdk.model.PuffRecord
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class NodesModuleTest {
    private val vape = "C0:FF:EE:00:00:01"
    /**
     * This address is never put in range, so calls to it take the failure paths.
     */
    private val absent = "C0:FF:EE:00:00:09"
    /**
     * JUnit makes a new instance for each test, so every test gets a new host, a new module and an
     * empty list of what JS heard.
     */
    private val host = JsHost()
    private val module = host.module

    @Before
    fun putVapeInRange() {
        // Both collections live in an object, so without this, vapes and values from an earlier
        // test would carry over.
        Vape.inRange.clear()
        Vape.values.clear()
        Vape.inRange += Vape.Advertisement("ePod 2", vape, -52, listOf(EPod2.vapingService.uuid))
    }

    /**
     * Disconnects after each test so that the next test does not start with a vape still
     * connected.
     */
    @After
    fun disconnect() = module.disconnect()

    private fun connect() {
        // Marks the bond to be created on request; connect to the absent address, which has no
        // such mark, rejects with "createBond() error".
        host.bondable(vape)
        module.connect(vape, false, host.promise("connect"))
        assertEquals(true, host.answer("connect resolve"))
    }

    /**
     * Gives the "state" of every event heard under that name, in the order it was heard.
     */
    private fun states(event: String) = host.events(event).map { it.getString("state") }

    private fun map(vararg keysAndValues: Any) = JavaOnlyMap.of(*keysAndValues)

    @Test
    fun packageGivesOneModuleNamedNodesSdk() {
        // Exactly one module comes back, and its name is NodesSDK.
        assertEquals(listOf("NodesSDK"), NodesPackage().createNativeModules(host).map { it.name })
        assertTrue(NodesPackage().createViewManagers(host).isEmpty())
    }

    @Test
    fun scannerFindsOnlyVapesWithTheVapingServiceForItsWindow() {
        // Advertises a random UUID instead of the vaping service, so the scanner must leave it out
        // and found lists only the ePod 2.
        Vape.inRange += Vape.Advertisement("Speaker", "C0:FF:EE:00:00:02", -70, listOf(UUID.randomUUID()))
        module.startScanner()
        val found = JavaOnlyArray.of(map("name", "ePod 2", "address", vape, "rssi", -52.0))
        assertEquals(map("scanning", true, "devices", found), host.events("scanResults").last())
        // Lets the scan window run out: the last event then has scanning false and still holds the
        // device found.
        host.idle(15)
        assertEquals(map("scanning", false, "devices", found), host.events("scanResults").last())

        module.startScanner()
        // Stopping a scan early also ends on an event with scanning false.
        module.stopScanner()
        assertFalse(host.events("scanResults").last().getBoolean("scanning"))
    }

    @Test
    fun bondingSucceedsOnlyForAVapeInRange() {
        module.bondDevice("ePod 2", vape, host.promise("bondDevice"))
        assertEquals(true, host.answer("bondDevice resolve"))
        module.bondDevice("Gone", absent, host.promise("bondDevice"))
        // The first bond goes Default, Bonding, Bonded; the second, to the absent address, goes
        // Bonding, Failed.
        assertEquals(listOf("Default", "Bonding", "Bonded", "Bonding", "Failed"), states("bondState"))
    }

    @Test
    fun connectTurnsSubscriptionsOnAndDisconnectEndsTheLink() {
        val connecting = mutableListOf<Boolean>()
        // Collects on the main dispatcher right away, so the initial false is recorded before
        // connect runs.
        CoroutineScope(Dispatchers.Main.immediate).launch { module.getConnecting().collect { connecting += it } }
        connect()
        module.isConnected(host.promise("isConnected"))
        assertEquals(true, host.answer("isConnected resolve"))
        // A battery value sent by the vape reaches JS as a batteryInfo event only because connect
        // turned the subscriptions on.
        Vape.send("BATTERY", Battery(40, true))
        assertEquals(map("level", 40.0, "isCharging", true), host.events("batteryInfo").last())

        module.disconnect()
        module.isConnected(host.promise("isConnected"))
        assertEquals(false, host.answer("isConnected resolve"))
        module.connect(absent, true, host.promise("connect"))
        // Connecting to the address that was never made bondable rejects with the bonding error.
        assertEquals("createBond() error", host.answer("connect reject"))
        assertEquals(listOf("Disconnected", "Connecting", "Connected", "Disconnecting", "Disconnected"), states("connectionState"))
        // Expects only three values although the connection went through five states: every state
        // after Connecting sets false, and repeated false values were not recorded.
        assertEquals(listOf(false, true, false), connecting)
    }

    @Test
    fun bondedDevicesClientsCacheAndAutoReconnection() {
        val adapter = module.getBluetoothAdapter()!!
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(vape)))
        // The lowercase address still counts as bonded, so the address case does not matter here.
        module.isDeviceBonded(vape.lowercase(), host.promise("isDeviceBonded"))
        assertEquals(true, host.answer("isDeviceBonded resolve"))
        module.isDeviceBonded(absent, host.promise("isDeviceBonded"))
        assertEquals(false, host.answer("isDeviceBonded resolve"))

        connect()
        module.isVapingClientReady("LED", host.promise("isVapingClientReady"))
        assertEquals(true, host.answer("isVapingClientReady resolve"))
        // The client name does match by case: "LED" is ready while "led" is not.
        module.isVapingClientReady("led", host.promise("isVapingClientReady"))
        assertEquals(false, host.answer("isVapingClientReady resolve"))
        module.refreshCache(host.promise("refreshCache"))
        assertEquals(true, host.answer("refreshCache resolve"))

        module.setAutoReconnectionConfig(false)
        // Turning auto-reconnection off must show up in the SDK's applied configuration.
        assertFalse(BatSdk.settingsManager.configuration.autoReconnection)
    }

    @Test
    fun settingsAreReadWrittenAndSent() {
        module.getBatteryInfo(host.promise("getBatteryInfo"))
        // Before connecting, getBatteryInfo rejects with IllegalStateException, since the vape's
        // values cannot be reached.
        assertTrue(host.answer("getBatteryInfo reject") is IllegalStateException)
        connect()
        // The value is set without being sent, so getBatteryInfo must read it from the vape rather
        // than from an event.
        Vape.values["BATTERY"] = Battery(80, false)
        module.getBatteryInfo(host.promise("getBatteryInfo"))
        assertEquals(map("level", 80.0, "isCharging", false), host.answer("getBatteryInfo resolve"))

        module.setCloudInfo(2, host.promise("setCloudInfo"))
        assertEquals(true, host.answer("setCloudInfo resolve"))
        module.getCloudInfo(host.promise("getCloudInfo"))
        assertEquals(map("cloudLevel", 2.0), host.answer("getCloudInfo resolve"))
        module.setLed(3, host.promise("setLed"))
        assertEquals(true, host.answer("setLed resolve"))
        module.getLed(host.promise("getLed"))
        assertEquals(map("ledLevel", 3.0), host.answer("getLed resolve"))
        module.setFindVapeConfig(true, 4, host.promise("setFindVapeConfig"))
        assertEquals(true, host.answer("setFindVapeConfig resolve"))
        // The write lands on the vape under the "FIND" key as the same FindVape value.
        assertEquals(FindVape(true, 4), Vape.values["FIND"])

        module.setLockInfo(true, host.callback("setLockInfo"), host.callback("setLockInfo error"))
        // setLockInfo(true) answers through lock, so its success callback gets the lock map.
        assertEquals(map("locked", true), host.answer("setLockInfo"))
        module.unlock(host.callback("unlock"), host.callback("unlock error"))
        assertEquals(map("locked", false), host.answer("unlock"))
        module.getLockInfo(host.promise("getLockInfo"))
        assertEquals(map("locked", false), host.answer("getLockInfo resolve"))
        module.lock(host.callback("lock"), host.callback("lock error"))
        assertEquals(map("locked", true), host.answer("lock"))

        // Each value sent by the vape must come out as the last event of its own name.
        Vape.send("CLOUD", Cloud(5))
        Vape.send("LED", Led(1))
        Vape.send("FIND", FindVape(false, 2))
        Vape.send("LOCK", Lock(false))
        assertEquals(map("cloudLevel", 5.0), host.events("cloudInfo").last())
        assertEquals(map("ledLevel", 1.0), host.events("led").last())
        assertEquals(map("enabled", false, "level", 2.0), host.events("findVapeInfo").last())
        assertEquals(map("locked", false), host.events("lockInfo").last())
    }

    @Test
    fun deviceInfoAndTime() {
        module.getDeviceTime(host.callback("getDeviceTime"), host.callback("getDeviceTime error"))
        // The error callback gets a map whose "error" holds the exception's string form.
        assertEquals(map("error", "java.lang.IllegalStateException: No vape is connected"), host.answer("getDeviceTime error"))
        connect()
        Vape.values["DEVICE_INFO"] = DeviceInfo(1, 2, 3, 4, "SN-1")
        module.getDeviceInfo(host.promise("getDeviceInfo"))
        assertEquals(map("firmwareMajor", 1.0, "firmwareMinor", 2.0, "swRevision", 3.0, "boardClassification", 4.0,
            "serialNumber", "SN-1"), host.answer("getDeviceInfo resolve"))

        module.updateDeviceTime(host.callback("updateDeviceTime"), host.callback("updateDeviceTime error"))
        val written = host.answer("updateDeviceTime")
        module.getDeviceTime(host.callback("getDeviceTime"), host.callback("getDeviceTime error"))
        // Whatever updateDeviceTime reports as written must be what getDeviceTime then reads back.
        assertEquals(written, host.answer("getDeviceTime"))
    }

    @Test
    fun puffsLogsAndErrorsFromTheVape() {
        connect()
        Vape.send("PUFFS", PuffRecord(2, 1500, 3, Date(0)))
        Vape.send("LOGS", "boot ok")
        Vape.send("ERROR", "overheat")
        // Date(0) must read as midnight, 1 January 1970, whatever the machine's time zone is.
        val puff = map("count", 2.0, "duration", "1500", "powerLevel", 3.0, "timestamp", "01 Jan 1970, 00:00:00")
        assertEquals(puff, host.events("puffRecord").single())
        assertEquals(map("log", "boot ok"), host.events("logs").single())
        assertEquals(map("error", "overheat"), host.events("deviceError").single())
        module.getLogs(host.promise("getLogs"))
        assertEquals("boot ok", host.answer("getLogs resolve"))

        module.getStoredPuffRecords(host.callback("getStoredPuffRecords"), host.callback("getStoredPuffRecords error"))
        // Stored records also carry the original date's toString, which depends on the default
        // time zone, so the expected value is built the same way.
        puff.putString("timestamp_orig", Date(0).toString())
        assertEquals(JavaOnlyArray.of(puff), host.answer("getStoredPuffRecords"))
        module.deleteStoredPuffRecords(host.promise("deleteStoredPuffRecords"))
        assertEquals(true, host.answer("deleteStoredPuffRecords resolve"))
        module.getStoredPuffRecords(host.callback("getStoredPuffRecords"), host.callback("getStoredPuffRecords error"))
        // After the delete, the stored records come back as an empty array rather than as an
        // error.
        assertEquals(JavaOnlyArray(), host.answer("getStoredPuffRecords"))
    }

    @Test
    fun resetUnsetsTheVapeSettings() {
        connect()
        Vape.values["LED"] = Led(3)
        Vape.values["BATTERY"] = Battery(80, false)
        module.startReset(host.promise("startReset"))
        assertEquals(true, host.answer("startReset resolve"))
        // Reset must remove the LED setting but leave the battery value in place.
        assertEquals(setOf("BATTERY"), Vape.values.keys)
    }

    @Test
    fun firmwareIsInstalledWithItsProgress() {
        connect()
        val image = File.createTempFile("firmware", ".bin").apply { writeBytes(ByteArray(50) { it.toByte() }) }
        module.startFOTA(image.toURI().toString(), host.promise("startFOTA"))
        assertEquals(true, host.answer("startFOTA resolve"))
        // The image is 50 bytes, written in chunks of 20: after 20 bytes the progress is 20*100/50
        // = 40, after 40 bytes it is 80, and after 50 bytes it is 100. The leading 0 is the value
        // the progress starts from.
        assertEquals(listOf(0.0, 40.0, 80.0, 100.0), host.events("installationState").map { it.getDouble("progress") })
        assertArrayEquals(image.readBytes(), Vape.values["FIRMWARE"] as ByteArray)

        // A file that does not exist must reject with FileNotFoundException.
        module.startFOTA(File(image.parent, "missing.bin").toURI().toString(), host.promise("startFOTA"))
        assertTrue(host.answer("startFOTA reject") is java.io.FileNotFoundException)
    }

    @Test
    fun marketEnableUploadsTheServersPayload() {
        connect()
        // The server url points at a file whose trimmed text, 4660 (hex 1234), is the payload.
        val server = File.createTempFile("payload", ".txt").apply { writeText("4660\n") }.toURI().toString()
        module.startMarketEnable("258", "GB", server, "user", "token", host.promise("startMarketEnable"))
        assertEquals(true, host.answer("startMarketEnable resolve"))
        assertEquals(listOf("Idle", "ReadingChallenge", "WaitingForPayload", "WaitingForStart", "WaitingForChunkAcceptance",
            "Finishing", "Idle"), states("uploadState"))
        module.getDeviceMss(host.promise("getDeviceMss"))
        // The code "258" must come back as 258 with hex "102", beside the payload 4660 with hex
        // "1234".
        assertEquals(map("code", 258.0, "codeHex", "102", "payload", 4660.0, "payloadHex", "1234"), host.answer("getDeviceMss resolve"))

        module.startMarketEnable("EU-1", "GB", server, "user", "token", host.promise("startMarketEnable"))
        // A code that is not a number must reject with NumberFormatException.
        assertTrue(host.answer("startMarketEnable reject") is NumberFormatException)
    }

    @Test
    fun ageVerificationFollowsTheServer() {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/av") { exchange ->
            val answer = (exchange.requestHeaders.getFirst("userId") == "adult").toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/av"
        try {
            module.doSecureAV(url, "adult", "token")
            module.checkAgeVerification(host.callback("checkAgeVerification"), host.callback("checkAgeVerification error"))
            // Before connecting, verification must report NotReady.
            assertEquals(map("isAgeVerified", "NotReady"), host.answer("checkAgeVerification"))
            connect()
            module.doSecureAV(url, "adult", "token")
            // Waits for the third event (Unknown, NotReady, Unlocked) before checking, because the
            // server is asked in the background.
            host.events("ageVerification", 3)
            module.checkAgeVerification(host.callback("checkAgeVerification"), host.callback("checkAgeVerification error"))
            assertEquals(map("isAgeVerified", "Unlocked"), host.answer("checkAgeVerification"))
            module.doSecureAV(url, "minor", "token")
            assertEquals(listOf("Unknown", "NotReady", "Unlocked", "Locked"),
                host.events("ageVerification", 4).map { it.getString("isAgeVerified") })
        } finally {
            // The finally block stops the server even when an assertion fails.
            server.stop(0)
        }
    }
}
