package com.selleren.ntplayer.core.sync

/**
 * One synchronized playlist source; which optional fields apply depends on type ("m3u" uses
 * address, "xtream" uses server, username, password and expiresAt in seconds).
 */
data class AccountSyncProfile(
    val id: String,
    val type: String,
    val name: String,
    val allowHTTP: Boolean,
    val address: String? = null,
    val server: String? = null,
    val username: String? = null,
    val password: String? = null,
    val expiresAt: Long? = null,
) {
    /**
     * Returns a fixed label so logs never expose addresses or credentials.
     */
    override fun toString(): String = "[protected synchronized profile]"
}
