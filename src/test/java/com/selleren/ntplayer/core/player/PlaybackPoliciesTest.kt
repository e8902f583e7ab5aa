/*
 * Drives the player's policy objects through call sequences and checks each answer.
 * PlaybackRecoveryPolicy hands out backoff delays, and the recoveryMode functions pick a mode per
 * ContentKind. PlaybackStartupPolicy and PlaybackBufferPolicy return fixed budgets per kind.
 * PlaybackProgressWatchdog, PlaybackLifecyclePolicy and PlaybackSourceFallbackPolicy keep state
 * between calls, so for these the call order decides the result.
 */
package com.selleren.ntplayer.core.player

import com.selleren.ntplayer.core.model.ContentKind
import com.selleren.ntplayer.ui.PendingPlaybackRetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackPoliciesTest {
    @Test
    fun recoveryGivesTwoBackoffsUntilAResetAndEachScheduledRetryIsANewKey() {
        val policy = PlaybackRecoveryPolicy()
        // The default schedule is 800 ms, then 2000 ms, then null, meaning no more automatic
        // retries.
        assertEquals(listOf(800L, 2_000L, null), List(3) { policy.nextDelayMillis() })
        // A first frame alone does not refill the budget; each of the two reset calls does.
        policy.onFirstFrame()
        assertNull(policy.nextDelayMillis())
        policy.resetAfterStablePlayback()
        assertEquals(800L, policy.nextDelayMillis())
        policy.resetForNewMediaOrUserRetry()
        assertEquals(800L, policy.nextDelayMillis())
        // A negative delay is rejected at construction.
        assertThrows(IllegalArgumentException::class.java) { PlaybackRecoveryPolicy(listOf(-1L)) }
        // After a reset the same delay and mode come again; the sequence still restarts the screen's wait.
        val mode = PlaybackRecoveryMode.RETRY_CURRENT_POSITION
        // The first argument keeps two otherwise equal retries distinct, so a repeated 800 ms
        // retry still counts as a new key.
        assertNotEquals(PendingPlaybackRetry(1, 800L, mode), PendingPlaybackRetry(2, 800L, mode))
    }

    @Test
    fun liveRecoversAtTheLiveEdgeWhileVodKeepsItsPosition() {
        val retry = PlaybackRecoveryMode.RETRY_CURRENT_POSITION
        val edge = PlaybackRecoveryMode.SEEK_TO_LIVE_EDGE
        // For stalls, only the kind matters: live seeks to the live edge, while movies and series
        // retry in place.
        assertEquals(edge, recoveryModeForStall(ContentKind.LIVE))
        assertEquals(retry, recoveryModeForStall(ContentKind.MOVIE))
        assertEquals(retry, recoveryModeForStall(ContentKind.SERIES))
        // For errors, live is sent to the edge, while VOD keeps whichever mode is passed in, even
        // SEEK_TO_LIVE_EDGE.
        assertEquals(edge, recoveryModeForError(ContentKind.LIVE, retry))
        assertEquals(retry, recoveryModeForError(ContentKind.SERIES, retry))
        assertEquals(edge, recoveryModeForError(ContentKind.MOVIE, edge))
    }

    @Test
    fun vodGetsLongerStartupAndRebufferBudgetsThanLive() {
        // Live gets 60 s to start and 45 s per rebuffer; VOD gets 120 s and 75 s.
        assertEquals(60_000L, PlaybackStartupPolicy.timeoutMillis(ContentKind.LIVE))
        assertEquals(120_000L, PlaybackStartupPolicy.timeoutMillis(ContentKind.MOVIE))
        assertEquals(120_000L, PlaybackStartupPolicy.timeoutMillis(ContentKind.SERIES))
        assertEquals(45_000L, PlaybackStartupPolicy.rebufferTimeoutMillis(ContentKind.LIVE))
        assertEquals(75_000L, PlaybackStartupPolicy.rebufferTimeoutMillis(ContentKind.MOVIE))
        assertEquals(75_000L, PlaybackStartupPolicy.rebufferTimeoutMillis(ContentKind.SERIES))
    }

    @Test
    fun watchdogAddsUpStallOnlyWhileActiveBufferingAndNotAdvancing() {
        // Each step reports 3000 ms elapsed against a 10000 ms budget. The stall adds up to 3000,
        // 6000, 9000 and then 12000, so only the fourth stalled step after the baseline trips the
        // watchdog.
        val watchdog = PlaybackProgressWatchdog(timeoutMillis = 10_000L)
        fun step(position: Long, active: Boolean = true, buffering: Boolean = true) =
            watchdog.observe(3_000L, active, buffering, position)
        assertFalse(step(5_000L)) // the baseline
        assertEquals(listOf(false, false, false, true), List(4) { step(5_000L) })
        // Leaving buffering clears the accumulated stall.
        assertFalse(step(5_000L, buffering = false))
        assertEquals(listOf(false, false, false), List(3) { step(4_000L) }) // a step back is no progress
        // Moving forward to 4500 counts as progress and restarts the count.
        assertFalse(step(4_500L))
        // Going inactive also clears the count. The next stalled call only sets a baseline, which
        // is why a fifth call is needed.
        assertFalse(step(4_500L, active = false))
        assertEquals(listOf(false, false, false, false, true), List(5) { step(4_500L) }) // new baseline first
        // Negative elapsed time and a zero timeout are both rejected.
        assertThrows(IllegalArgumentException::class.java) { watchdog.observe(-1L, true, true, 0L) }
        assertThrows(IllegalArgumentException::class.java) { PlaybackProgressWatchdog(0L) }
    }

    @Test
    fun lifecycleResumesOnceAndOnlyWhatWasPlaying() {
        // A resume is consumed once. The latest onStop wins, so a stop with playWhenReady false
        // cancels the earlier true.
        val policy = PlaybackLifecyclePolicy()
        assertFalse(policy.consumeResumeOnStart())
        policy.onStop(wasPlayWhenReady = true)
        assertTrue(policy.consumeResumeOnStart())
        assertFalse(policy.consumeResumeOnStart())
        policy.onStop(wasPlayWhenReady = true)
        policy.onStop(wasPlayWhenReady = false)
        assertFalse(policy.consumeResumeOnStart())
    }

    @Test
    fun fallbackMovesOnOnlyBeforeAFrameAndRetriesKeepAPositiveResumePoint() {
        // With three sources, startup failures advance to index 1 and then 2, then return null
        // while staying on the last source.
        val policy = PlaybackSourceFallbackPolicy(3)
        assertEquals(listOf(1, 2, null), List(3) { policy.nextSourceAfterStartupFailure() })
        assertEquals(2, policy.currentSourceIndex())
        // A positive position is kept as the resume point until a first frame clears it.
        policy.retryCurrentSource(5_000L)
        assertEquals(5_000L, policy.retryResumePositionMillis())
        policy.onFirstFrame()
        assertNull(policy.retryResumePositionMillis())
        // Restarting from the primary at 0 resets to index 0 and stores no resume point, since 0
        // is not positive.
        policy.restartFromPrimary(0L)
        assertEquals(0, policy.currentSourceIndex())
        assertNull(policy.retryResumePositionMillis())
        assertEquals(1, policy.nextSourceAfterStartupFailure())
        // After a frame, fallback stops. The later retryCurrentSource(-1) stores no resume point
        // but lets fallback move on to index 2 again.
        policy.onFirstFrame()
        assertNull(policy.nextSourceAfterStartupFailure())
        policy.retryCurrentSource(-1L)
        assertNull(policy.retryResumePositionMillis())
        assertEquals(2, policy.nextSourceAfterStartupFailure())
        // A zero or negative source count gives no fallback and a current index of 0.
        for (count in listOf(0, -2)) {
            val empty = PlaybackSourceFallbackPolicy(count)
            assertNull(empty.nextSourceAfterStartupFailure())
            assertEquals(0, empty.currentSourceIndex())
        }
    }

    @Test
    fun liveBuffersCloseToTheEdgeAndVodBuffersMoreBeforeStarting() {
        // Live starts after far less buffered media than VOD. The four profile arguments are
        // positional.
        assertEquals(PlaybackBufferProfile(50_000, 50_000, 1_000, 2_000), PlaybackBufferPolicy.profile(ContentKind.LIVE))
        val vod = PlaybackBufferProfile(50_000, 75_000, 4_000, 12_000)
        assertEquals(vod, PlaybackBufferPolicy.profile(ContentKind.MOVIE))
        assertEquals(vod, PlaybackBufferPolicy.profile(ContentKind.SERIES))
        // The constructor rejects a third value above the first, and a second value below the
        // first.
        assertThrows(IllegalArgumentException::class.java) { PlaybackBufferProfile(1_000, 2_000, 1_001, 0) }
        assertThrows(IllegalArgumentException::class.java) { PlaybackBufferProfile(1_000, 999, 0, 0) }
    }
}
