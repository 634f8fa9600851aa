/*
 * Stand-in for the maker's SDK Bluetooth LE layer: scanning, bonding and the link, over the vapes
 * that the vape stand-in (com.calnevio.sdk.Vape) puts in range.
 */
package com.calnevio.sdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.content.Context
import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.Vape
import com.calnevio.sdk.enter
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class ConnectionState {
    data object Connecting : ConnectionState()
    data class Connected(val address: String) : ConnectionState()
    data class Disconnecting(val address: String) : ConnectionState()
    data object Disconnected : ConnectionState()
}

sealed class BondState {
    data object Default : BondState()
    data object Bonding : BondState()
    data class Bonded(val device: BatDevice) : BondState()
    data class Failed(val device: BatDevice) : BondState()
}

data class BatDevice(val name: String, val address: String, val rssi: Int)

private fun inRange(address: String) = Vape.inRange.find { it.address.equals(address, true) }

class GattManager(private val context: Context) {
    private val state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionStatusStateFlow: StateFlow<ConnectionState> = state

    /** The link to the connected vape, or null. */
    var gatt: BluetoothGatt? = null
        private set

    suspend fun connect(address: String) {
        state.enter(ConnectionState.Connecting)
        val vape = inRange(address) ?: return state.enter(ConnectionState.Disconnected)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // connectGatt only starts the link, and Android reports the outcome later through the
        // callback's onConnectionStateChange; this stub passes an empty callback and marks the
        // vape connected straight away, so Connected here does not mean that the GATT link is up
        // or that its services were discovered.
        gatt = adapter.getRemoteDevice(vape.address).connectGatt(
            context, BatSdk.settingsManager.configuration.autoReconnection, object : BluetoothGattCallback() {})
        BatSdk.connected = vape
        state.value = ConnectionState.Connected(vape.address)
    }

    fun disconnect() {
        val vape = BatSdk.connected ?: return
        state.value = ConnectionState.Disconnecting(vape.address)
        gatt?.close()
        gatt = null
        BatSdk.connected = null
        state.value = ConnectionState.Disconnected
    }
}

class BatScanner {
    private val scanning = MutableStateFlow(false)
    private val results = MutableStateFlow<List<BatDevice>>(emptyList())
    val scanningStateFlow: StateFlow<Boolean> = scanning
    val resultsStateFlow: StateFlow<List<BatDevice>> = results

    fun clear() {
        results.value = emptyList()
    }

    /** Finds the vapes in range that advertise one of the [filters] services. */
    suspend fun start(filters: List<UUID>) {
        scanning.enter(true)
        results.value = Vape.inRange.filter { vape -> vape.services.any { it in filters } }
            .map { BatDevice(it.name, it.address, it.rssi) }
    }

    fun stop() {
        scanning.value = false
    }
}

class Bonding {
    private val state = MutableStateFlow<BondState>(BondState.Default)
    val bondStateFlow: StateFlow<BondState> = state

    fun bond(device: BatDevice) {
        state.value = BondState.Bonding
        state.value = if (inRange(device.address) != null) BondState.Bonded(device) else BondState.Failed(device)
    }
}
