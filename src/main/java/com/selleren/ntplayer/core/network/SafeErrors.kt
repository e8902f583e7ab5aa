/*
 * Maps Media3 playback errors to a message key for the user and to an optional recovery mode. Both
 * paths use httpStatusCode, which searches the error's cause chain for the HTTP status when the
 * code reports a bad HTTP status. A null recovery mode means the error is treated as not
 * recoverable.
 */
package com.selleren.ntplayer.core.network

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import com.selleren.ntplayer.core.player.PlaybackRecoveryMode

object SafeErrors {
    /**
     * Caps the cause walk so that a long or cyclic cause chain cannot loop forever.
     */
    private const val MAX_CAUSE_DEPTH = 8

    fun playbackMessageKey(error: PlaybackException): PlaybackMessageKey {
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> PlaybackMessageKey.BEHIND_LIVE_WINDOW
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> PlaybackMessageKey.NETWORK
            // For example, a bad-status error whose cause chain holds a 403 maps to
            // ACCESS_REJECTED, while a 500 or a status that cannot be found maps to
            // SERVER_RESPONSE.
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> when (httpStatusCode(error)) {
                401, 403 -> PlaybackMessageKey.ACCESS_REJECTED
                else -> PlaybackMessageKey.SERVER_RESPONSE
            }
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            -> PlaybackMessageKey.DECODING
            else -> PlaybackMessageKey.UNKNOWN
        }
    }

    fun recoveryMode(error: PlaybackException): PlaybackRecoveryMode? {
        return recoveryModeFor(
            errorCode = error.errorCode,
            httpStatusCode = httpStatusCode(error),
        )
    }

    fun isRecoverablePlayback(error: PlaybackException): Boolean {
        return recoveryMode(error) != null
    }

    internal fun recoveryModeFor(
        errorCode: Int,
        httpStatusCode: Int?,
    ): PlaybackRecoveryMode? {
        // For example, a bad HTTP status of 503 gives RETRY_CURRENT_POSITION, while 404, or no
        // status found, gives null.
        return when {
            errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE
            }
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
                PlaybackRecoveryMode.RETRY_CURRENT_POSITION
            }
            errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                httpStatusCode != null &&
                isTransientHttpStatus(httpStatusCode) -> {
                PlaybackRecoveryMode.RETRY_CURRENT_POSITION
            }
            else -> null
        }
    }

    internal fun isTransientHttpStatus(statusCode: Int): Boolean {
        // Status 408 (request timeout), 429 (too many requests) and every 5xx count as transient.
        return statusCode == 408 || statusCode == 429 || statusCode in 500..599
    }

    private fun httpStatusCode(error: PlaybackException): Int? {
        var cause: Throwable? = error.cause
        // Checks error.cause and up to seven further causes; the first
        // InvalidResponseCodeException found supplies the status.
        repeat(MAX_CAUSE_DEPTH) {
            val httpException = cause as? HttpDataSource.InvalidResponseCodeException
            if (httpException != null) return httpException.responseCode
            // Once cause becomes null, the remaining iterations do nothing and the method returns
            // null.
            cause = cause?.cause
        }
        return null
    }
}
