/*
 * Checks how SafeErrors turns a PlaybackException into a message key, a recovery mode and a
 * recoverable flag. Results depend on the error code and, for a bad HTTP status, on an
 * InvalidResponseCodeException found along the cause chain; every error built here carries the
 * same message text.
 */
package com.selleren.ntplayer.core.network

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selleren.ntplayer.core.player.PlaybackRecoveryMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.IOException

/**
 * Robolectric, because PlaybackException reads Android's clock.
 */
@RunWith(AndroidJUnit4::class)
class SafeErrorsTest {
    /** A bad HTTP status whose response code sits [wrappers] links below the error's own cause. */
    private fun badStatus(status: Int?, wrappers: Int = 0): PlaybackException {
        // A null status leaves no response exception at all, only the error code.
        var cause: Throwable? = status?.let {
            HttpDataSource.InvalidResponseCodeException(it, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))
        }
        // Each round wraps the previous cause in a new IOException, pushing the status one link
        // deeper.
        repeat(wrappers) { cause = IOException(cause) }
        return PlaybackException("secret http://x", cause, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
    }

    private fun error(code: Int) = PlaybackException("secret http://x", null, code)

    @Test
    fun messageKeysNameTheKindOfFailure() {
        // Connection failure and timeout are network errors, an unsupported container and a
        // decoding failure share DECODING, and file-not-found falls to UNKNOWN.
        assertEquals(
            listOf(
                PlaybackMessageKey.BEHIND_LIVE_WINDOW,
                PlaybackMessageKey.NETWORK,
                PlaybackMessageKey.NETWORK,
                PlaybackMessageKey.DECODING,
                PlaybackMessageKey.DECODING,
                PlaybackMessageKey.UNKNOWN,
            ),
            listOf(
                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_DECODING_FAILED,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            ).map { SafeErrors.playbackMessageKey(error(it)) },
        )
        // 403 is still found seven wrappers below the cause but not eight, where it falls back to
        // SERVER_RESPONSE like 500 and a missing status.
        assertEquals(
            listOf(
                PlaybackMessageKey.ACCESS_REJECTED,
                PlaybackMessageKey.ACCESS_REJECTED,
                PlaybackMessageKey.SERVER_RESPONSE,
                PlaybackMessageKey.SERVER_RESPONSE,
                PlaybackMessageKey.SERVER_RESPONSE,
            ),
            listOf(badStatus(401), badStatus(403, wrappers = 7), badStatus(403, wrappers = 8), badStatus(500), badStatus(null))
                .map(SafeErrors::playbackMessageKey),
        )
    }

    @Test
    fun recoveryRetriesOnlyTransientFailures() {
        val retry = PlaybackRecoveryMode.RETRY_CURRENT_POSITION

        // Falling behind the live window seeks to the live edge, while a timeout retries at the
        // current position.
        assertEquals(PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE, SafeErrors.recoveryMode(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)))
        assertEquals(retry, SafeErrors.recoveryMode(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)))
        // 408, 429 and the range 500 to 599 retry; 404, 401, 600 and a missing status give no
        // recovery.
        assertEquals(
            listOf(retry, retry, retry, retry, null, null, null, null),
            listOf(408, 429, 500, 599, 404, 401, 600, null).map { SafeErrors.recoveryMode(badStatus(it)) },
        )
        // A decoding failure is not retried.
        assertEquals(null, SafeErrors.recoveryMode(error(PlaybackException.ERROR_CODE_DECODING_FAILED)))
        // A 503 two wrappers down is found and counts as recoverable; 403 does not.
        assertEquals(
            listOf(true, false),
            listOf(badStatus(503, wrappers = 2), badStatus(403)).map(SafeErrors::isRecoverablePlayback),
        )
    }
}
