package com.selleren.ntplayer.core.network

/** Request-local marker excluding sensitive one-shot provider calls from identity replay. */
object SingleAttemptSensitiveRequest
