/*
 * Stand-in for the maker's SDK age verification. The age-verification server can't be had: the
 * stand-in reads its answer from the url given (see README), "true" for a user of age.
 */
package com.calnevio.sdk.age

import com.calnevio.sdk.BatSdk
import com.calnevio.sdk.fetch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

sealed class AgeVerificationResult {
    data object Unknown : AgeVerificationResult()
    data object Unlocked : AgeVerificationResult()
    data object Locked : AgeVerificationResult()

    sealed class Error : AgeVerificationResult() {
        data object CharacteristicsAreNotReady : Error()
        data object Generic : Error()
    }
}

class AgeVerifier {
    private val result = MutableStateFlow<AgeVerificationResult>(AgeVerificationResult.Unknown)
    val verificationResultStateFlow: StateFlow<AgeVerificationResult> = result

    /** Asks the server at [url] whether [userId] is of age, and unlocks or locks the connected vape by its answer. */
    fun verify(url: String, userId: String, token: String) {
        if (BatSdk.connected == null) {
            result.value = AgeVerificationResult.Error.CharacteristicsAreNotReady
            return
        }
        MainScope().launch {
            result.value = try {
                val ofAge = fetch(url, "userId" to userId, "token" to token) == "true"
                (if (ofAge) AgeVerificationResult.Unlocked else AgeVerificationResult.Locked).also { BatSdk.vape()["AGE"] = it }
            } catch (e: Exception) {
                AgeVerificationResult.Error.Generic
            }
        }
    }

    /** The connected vape's state. */
    suspend fun checkVerification(): AgeVerificationResult =
        if (BatSdk.connected == null) AgeVerificationResult.Error.CharacteristicsAreNotReady
        else BatSdk.vape()["AGE"] as AgeVerificationResult? ?: AgeVerificationResult.Unknown
}
