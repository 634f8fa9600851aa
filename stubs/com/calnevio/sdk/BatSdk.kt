/*
 * Stand-in for the maker's SDK (com.calnevio.sdk), which can't be had: a small working replacement
 * of the members that NodesModule calls. The vape itself is the stand-in in Vape.kt.
 */
package com.calnevio.sdk

import com.calnevio.sdk.domain.Configuration
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

object BatSdk {
    val settingsManager = SettingsManager()
    private val services = MutableStateFlow<List<UUID>>(emptyList())

    /** The services of the connected vape; empty when none is connected. */
    val servicesFlow: StateFlow<List<UUID>> = services

    internal var connected: Vape.Advertisement? = null
        set(vape) {
            field = vape
            services.value = vape?.services.orEmpty()
        }

    /** The connected vape's values; throws when no vape is connected. */
    internal fun vape(): MutableMap<String, Any> =
        if (connected != null) Vape.values else throw IllegalStateException("No vape is connected")
}

class SettingsManager {
    lateinit var configuration: Configuration
        private set

    fun applyConfiguration(configuration: Configuration) {
        this.configuration = configuration
    }
}

class FirmwareManager {
    private val installation = MutableStateFlow(0)

    /** The installation's progress, in percent. */
    val installationStateFlow: StateFlow<Int> = installation

    /** Installs the image at [uri] (a file: URI or a path) on the connected vape. */
    suspend fun install(uri: String) {
        val image = File(URI(uri).path).readBytes()
        val vape = BatSdk.vape()
        vape["FIRMWARE"] = writeInChunks(image) { installation.enter(it * 100 / image.size) }
    }
}

/** Sets the state and lets its collectors see it before going on. */
internal suspend fun <T> MutableStateFlow<T>.enter(state: T) {
    value = state
    yield()
}

/** Asks the server at [url], with [fields] as request headers, and gives back its trimmed answer. */
internal suspend fun fetch(url: String, vararg fields: Pair<String, String>): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection()
    fields.forEach { (name, value) -> connection.setRequestProperty(name, value) }
    connection.getInputStream().bufferedReader().use { it.readText().trim() }
}

/** Writes [bytes] to the vape in chunks as BLE takes them; [onChunk] hears the count written after each. */
internal suspend fun writeInChunks(bytes: ByteArray, onChunk: suspend (Int) -> Unit): ByteArray {
    val written = ByteArrayOutputStream()
    for (offset in bytes.indices step 20) {
        written.write(bytes, offset, minOf(20, bytes.size - offset))
        onChunk(written.size())
    }
    return written.toByteArray()
}
