/*
 * Wraps one ExoPlayer, set up from the content kind's buffer profile and the given data source
 * factory, and turns its listener events into the constructor callbacks. play stores the address
 * and format and builds a fallback policy sized from the address. It then loads a candidate
 * through replaceCurrentSource, the only place a MediaItem is built and prepared. A player error
 * loads the next candidate when the policy offers one, and otherwise reaches onError. play must
 * run first, because fallback and retry both need currentAddress.
 */
package com.selleren.ntplayer.core.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.core.model.StreamFormat
import com.selleren.ntplayer.core.network.SafeErrors

/**
 * contentKind picks the buffer profile, decides whether a natural end may be published, and makes
 * retries of LIVE content use SEEK_TO_LIVE_EDGE.
 */
class NtPlayerEngine(
    context: Context,
    mediaDataSourceFactory: DataSource.Factory,
    private val contentKind: ContentKind,
    private val onError: (PlaybackIssue) -> Unit,
    private val onFirstFrame: () -> Unit,
    private val onPlaybackActivityChanged: (Boolean) -> Unit,
    private val onPlaybackIntentChanged: (Boolean) -> Unit,
    private val onPlaybackEnded: () -> Unit,
) : AutoCloseable {
    /**
     * With decoder fallback on, Media3 tries another decoder when the first fails to initialise
     * instead of failing at once.
     */
    private val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
    private val bufferProfile = PlaybackBufferPolicy.profile(contentKind)
    private var currentAddress: ProtectedMediaAddress? = null
    private var primaryFormat = StreamFormat.AUTO
    private var sourceFallbackPolicy = PlaybackSourceFallbackPolicy(0)
    /**
     * Keeps onPlaybackEnded to at most one call until play or retry clears it.
     */
    private var playbackEndDelivered = false
    /**
     * Cleared on every source switch, so the end check only sees frames from the source now
     * loaded.
     */
    private var currentSourceRenderedFrame = false

    /**
     * Media3 takes the values in this order: minimum, maximum, buffer needed to start, and buffer
     * needed after a rebuffer, which for a movie is 50000, 75000, 4000 and 12000 ms.
     */
    val player = ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMsForStreaming(
                    bufferProfile.minBufferMillis,
                    bufferProfile.maxBufferMillis,
                    bufferProfile.startBufferMillis,
                    bufferProfile.rebufferResumeMillis,
                )
                .build(),
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(context)
                .setDataSourceFactory(mediaDataSourceFactory),
        )
        .build()
        .apply {
            addListener(
                object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        currentSourceRenderedFrame = true
                        sourceFallbackPolicy.onFirstFrame()
                        onFirstFrame()
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        onPlaybackActivityChanged(isPlaying)
                    }

                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        onPlaybackIntentChanged(playWhenReady)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Publishes only on STATE_ENDED, only when VodCompletionPolicy accepts the
                        // kind and the rendered-frame flag, and only once.
                        if (
                            playbackState == Player.STATE_ENDED &&
                            VodCompletionPolicy.shouldPublishNaturalEnd(contentKind, currentSourceRenderedFrame) &&
                            !playbackEndDelivered
                        ) {
                            playbackEndDelivered = true
                            onPlaybackEnded()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Try the next candidate source before reporting the error.
                        val fallbackIndex = sourceFallbackPolicy.nextSourceAfterStartupFailure()
                        // replaceCurrentSource returns false only when no address is stored, and
                        // in that case the error is reported even though a candidate index exists.
                        if (
                            fallbackIndex != null &&
                            replaceCurrentSource(
                                sourceIndex = fallbackIndex,
                                resumePositionMillis = sourceFallbackPolicy.retryResumePositionMillis(),
                            )
                        ) {
                            return
                        }
                        onError(
                            PlaybackIssue(
                                messageKey = SafeErrors.playbackMessageKey(error),
                                recoveryMode = SafeErrors.recoveryMode(error),
                            ),
                        )
                    }
                },
            )
        }

    /**
     * Resets both flags and the policy first, so the previous media can neither hold back this end
     * event nor skip candidates.
     */
    fun play(address: ProtectedMediaAddress, format: StreamFormat) {
        currentAddress = address
        primaryFormat = format
        playbackEndDelivered = false
        currentSourceRenderedFrame = false
        sourceFallbackPolicy = PlaybackSourceFallbackPolicy(address.candidateCountForMedia3Only())
        replaceCurrentSource(sourceFallbackPolicy.currentSourceIndex())
    }

    /**
     * Returns false without touching the player when no address is stored; otherwise it loads that
     * candidate and returns true.
     */
    private fun replaceCurrentSource(
        sourceIndex: Int,
        resumePositionMillis: Long? = null,
    ): Boolean {
        val address = currentAddress ?: return false
        val mediaItem = MediaItem.Builder()
            .setUri(address.revealForMedia3Only(sourceIndex))
            .apply {
                // AUTO sets no MIME type, which leaves Media3 to infer the container from the URI.
                when (address.formatForMedia3Only(sourceIndex, primaryFormat)) {
                    StreamFormat.HLS -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    StreamFormat.MP4 -> setMimeType(MimeTypes.VIDEO_MP4)
                    StreamFormat.MPEG_TS -> setMimeType(MimeTypes.VIDEO_MP2T)
                    StreamFormat.AUTO -> Unit
                }
            }
            .build()
        // The seek runs before prepare so loading starts at the resume point; a null, zero or
        // negative position starts from the default position.
        currentSourceRenderedFrame = false
        player.stop()
        player.setMediaItem(mediaItem)
        if (resumePositionMillis != null && resumePositionMillis > 0L) {
            player.seekTo(resumePositionMillis)
        }
        player.prepare()
        player.playWhenReady = true
        return true
    }

    /**
     * Example: a movie at 125000 ms retried with RETRY_CURRENT_POSITION hands 125000 to the
     * policy, while LIVE content hands null. The seek uses whatever retryResumePositionMillis
     * returns after that update.
     */
    fun retry(
        mode: PlaybackRecoveryMode = PlaybackRecoveryMode.RETRY_CURRENT_POSITION,
        restartFromPrimary: Boolean = false,
    ) {
        playbackEndDelivered = false
        val effectiveMode = recoveryModeForError(contentKind, mode)
        val resumePositionMillis = player.currentPosition
            .coerceAtLeast(0L)
            .takeIf { effectiveMode == PlaybackRecoveryMode.RETRY_CURRENT_POSITION }
        if (restartFromPrimary) {
            sourceFallbackPolicy.restartFromPrimary(resumePositionMillis)
        } else {
            sourceFallbackPolicy.retryCurrentSource(resumePositionMillis)
        }
        replaceCurrentSource(
            sourceIndex = sourceFallbackPolicy.currentSourceIndex(),
            resumePositionMillis = sourceFallbackPolicy.retryResumePositionMillis(),
        )
    }

    /**
     * Releases the player, then clears the address so any later replaceCurrentSource call returns
     * false.
     */
    override fun close() {
        player.release()
        currentAddress = null
        primaryFormat = StreamFormat.AUTO
        sourceFallbackPolicy = PlaybackSourceFallbackPolicy(0)
        currentSourceRenderedFrame = false
    }
}
