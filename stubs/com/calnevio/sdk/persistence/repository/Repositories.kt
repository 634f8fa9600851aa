// Stand-in for the maker's SDK repositories: the puff records that the vape sends, kept in memory.
package com.calnevio.sdk.persistence.repository

import com.calnevio.sdk.model.PuffRecord

class PuffRecordRepository {
    private val records = mutableListOf<PuffRecord>()

    /** Stores [record]; gives back how many records are stored. */
    internal fun save(record: PuffRecord): Int {
        records += record
        return records.size
    }

    suspend fun getPuffRecords(): List<PuffRecord> = records.toList()

    suspend fun deleteAllPuffRecords() = records.clear()
}

class BatDevicesRepository
