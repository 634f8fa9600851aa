/*
 * Stand-in for the vapes themselves (a device, not rebuilt here): what the vapes in range advertise,
 * and the values that the connected vape holds and sends, each under the key of the client that
 * reaches it (see client/Clients.kt). Only the host's part (the example, the tests) sets it.
 */
package com.calnevio.sdk

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow

object Vape {
    data class Advertisement(val name: String, val address: String, val rssi: Int, val services: List<UUID>)

    val inRange = mutableListOf<Advertisement>()
    val values = mutableMapOf<String, Any>()
    internal val sent = MutableSharedFlow<Pair<String, Any>>(extraBufferCapacity = 64)

    /** The connected vape sends [value] under [key], and holds it from then on. */
    fun send(key: String, value: Any) {
        values[key] = value
        sent.tryEmit(key to value)
    }
}
