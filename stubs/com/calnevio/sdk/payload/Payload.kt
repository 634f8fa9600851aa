/*
 * Stand-in for the maker's SDK market-enable upload. The market-enable server can't be had: the
 * stand-in reads the payload, a decimal number, from the url given (see README).
 */
package com.calnevio.sdk.payload

import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.enter
import com.calnevio.sdk.fetch
import com.calnevio.sdk.model.MssPayload
import com.calnevio.sdk.writeInChunks
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class PayloadUploadState {
    data object Idle : PayloadUploadState()
    data object ReadingChallenge : PayloadUploadState()
    data object WaitingForPayload : PayloadUploadState()
    data object WaitingForStart : PayloadUploadState()
    data class WaitingForChunkAcceptance(val written: Int) : PayloadUploadState()
    data object Finishing : PayloadUploadState()
}

class PayloadUploader {
    private val state = MutableStateFlow<PayloadUploadState>(PayloadUploadState.Idle)
    val uploadStateFlow: StateFlow<PayloadUploadState> = state

    /** Gets the payload for [packet] and [countryCode] from the server at [url], and writes it to the vape. */
    suspend fun upload(packet: UInt, countryCode: String, url: String, userId: String, token: String) {
        try {
            state.enter(PayloadUploadState.ReadingChallenge)
            val vape = BatSdk.vape()
            state.enter(PayloadUploadState.WaitingForPayload)
            val payload = fetch(url, "packet" to "$packet", "countryCode" to countryCode, "userId" to userId, "token" to token).toInt()
            state.enter(PayloadUploadState.WaitingForStart)
            val bytes = writeInChunks(ByteBuffer.allocate(4).putInt(payload).array()) {
                state.enter(PayloadUploadState.WaitingForChunkAcceptance(it))
            }
            state.enter(PayloadUploadState.Finishing)
            val written = ByteBuffer.wrap(bytes).int
            vape["MSS"] = MssPayload(packet.toInt(), packet.toString(16), written, Integer.toHexString(written))
        } finally {
            state.value = PayloadUploadState.Idle
        }
    }
}
