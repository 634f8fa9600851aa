/*
 * Registers the native side with React Native. The package builds exactly one NodesModule and
 * hands it new SDK objects: the clients, the scanner, the GATT manager, the bonding helper, both
 * repositories, the age verifier, the uploader and the firmware manager. It offers no view
 * managers.
 */
package com.calnevio.myvuse.app.rncomponents.nodes

import com.calnevio.sdk.FirmwareManager
import com.calnevio.sdk.age.AgeVerifier
import com.calnevio.sdk.ble.BatScanner
import com.calnevio.sdk.ble.Bonding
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
import com.calnevio.sdk.payload.PayloadUploader
import com.calnevio.sdk.persistence.repository.BatDevicesRepository
import com.calnevio.sdk.persistence.repository.PuffRecordRepository
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands NodesModule, built over the SDK's classes, to React Native.
 */
class NodesPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // One repository instance goes both to PuffsClient and to the module, so the client and
        // the module share the same repository.
        val puffsRepository = PuffRecordRepository()
        // Arguments are passed by position, so their order must match NodesModule's constructor.
        // Each call builds new instances that nothing else shares.
        return listOf(NodesModule(
            reactContext, BatteryClient(), CloudClient(), DeviceInfoClient(), ErrorClient(), FindVapeClient(),
            LockClient(), PuffsClient(puffsRepository), LogsClient(), TimeClient(), BatScanner(),
            GattManager(reactContext), puffsRepository, Bonding(), BatDevicesRepository(), AgeVerifier(),
            PayloadUploader(), LedClient(), FirmwareManager(), ResetClient(), HapticClient()))
    }

    /**
     * The module has no native UI, so the list of view managers is empty.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
