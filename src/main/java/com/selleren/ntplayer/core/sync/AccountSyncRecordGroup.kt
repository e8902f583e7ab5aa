/*
 * Groups records of any type under one list id, with the version defaulting to the contract's
 * record group version.
 */
package com.selleren.ntplayer.core.sync

data class AccountSyncRecordGroup<T>(
    val version: Int = AccountSyncContract.RECORD_GROUP_VERSION,
    val listId: String,
    val records: List<T>,
) {
    override fun toString(): String = "AccountSyncRecordGroup(version=$version, listId=$listId, records=$records)"
}
