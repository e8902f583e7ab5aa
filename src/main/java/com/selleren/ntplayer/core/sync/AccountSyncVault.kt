/*
 * Bundles profiles, the active profile id, grouped favorites and watch progress, language and
 * client update time into one versioned sync payload.
 */
package com.selleren.ntplayer.core.sync

data class AccountSyncVault(
    val version: Int = AccountSyncContract.VAULT_VERSION,
    val activeId: String?,
    val profiles: List<AccountSyncProfile>,
    val favorites: List<AccountSyncRecordGroup<AccountSyncFavorite>>,
    val watchProgress: List<AccountSyncRecordGroup<AccountSyncWatch>>,
    val language: String,
    val clientUpdatedAt: Long,
) {
    /**
     * Replaces the generated data class text, so printing a vault never shows its profiles, ids or
     * records.
     */
    override fun toString(): String = "[protected account synchronization vault]"
}
