// Stand-in for the maker's SDK read and write types, with the fields that NodesModule uses.
package com.calnevio.sdk.model

import java.util.Date

data class Battery(val level: Int, val isCharging: Boolean)
data class Cloud(val level: Int)
data class DeviceInfo(
    val firmwareMajor: Int, val firmwareMinor: Int, val swRevision: Int, val boardClassification: Int, val serialNumber: String)
data class DeviceTime(val dateTime: Date)
data class FindVape(val enabled: Boolean, val level: Int)
data class Led(val level: Int)
data class Lock(val locked: Boolean)
data class MssPayload(val code: Int, val codeHex: String, val payload: Int, val payloadHex: String)
data class PuffRecord(val count: Int, val duration: Long, val powerLevel: Int, val timestamp: Date)
