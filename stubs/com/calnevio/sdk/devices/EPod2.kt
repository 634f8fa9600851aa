// Stand-in for the maker's description of the EPod 2 vape: the service that its vapes advertise.
package com.calnevio.sdk.devices

import android.bluetooth.BluetoothGattService
import java.util.UUID

object EPod2 {
    val vapingService = BluetoothGattService(
        UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
}
