package com.selleren.ntplayer.core.sync

/**
 * How AccountSyncContract.merge combines a remote vault with the local one.
 */
enum class AccountSyncMergePolicy {
    PREFER_REMOTE_ON_FIRST_LINK,
    PRESERVE_LOCAL_ON_FIRST_LINK,
    AUTHORITATIVE_NEWEST,
}
