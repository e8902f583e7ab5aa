package com.selleren.ntplayer.core.sync

/**
 * Why a merge or fit was refused: the vault cannot be made small enough, or it is not valid.
 */
enum class AccountSyncContractFailure {
    TOO_LARGE,
    /**
     * Data that fails validation, as opposed to valid data that cannot be fitted under the size
     * limit.
     */
    INVALID_DATA,
}
