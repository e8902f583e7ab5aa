package com.selleren.ntplayer.core.model

// Suppression and stack trace capture are disabled.
class NtPlayerException(
    val failure: NtPlayerFailure,
    cause: Throwable? = null
) : Exception(null, cause, false, false)
