package com.selleren.ntplayer.core.sync

/**
 * Carries only the failure kind, so the message never holds vault contents.
 */
class AccountSyncContractException(
    val failure: AccountSyncContractFailure,
) : Exception(failure.name)
