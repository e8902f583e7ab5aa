package com.selleren.ntplayer.ui

/**
 * What the confirmation dialog is about to delete; held outside the dialog so cancelling can
 * return to data management.
 */
internal sealed interface LocalDeletionRequest {
    data class Source(val id: String) : LocalDeletionRequest

    /**
     * Clearing everything needs no id, so a single object stands for it.
     */
    data object All : LocalDeletionRequest
}
