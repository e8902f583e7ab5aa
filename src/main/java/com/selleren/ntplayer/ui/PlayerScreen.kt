/*
 * Runs one playback session: it builds an NtPlayerEngine for the item, starts it, and drives the
 * status text, automatic retries, a stall watchdog, a stable-playback reset and the end-of-VOD
 * action through several effects. Engine errors and detected stalls both feed recover(), which
 * asks the recovery policy for a delay and either schedules a PendingPlaybackRetry or marks the
 * session failed. The effect keyed on pendingRetry carries the retry out. Lifecycle stop and start
 * pause and resume the player, and buttons, status, a manual retry and end-of-playback choices are
 * drawn over a PlayerView.
 */
package com.selleren.ntplayer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.ui.PlayerView
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.model.MediaEntry
import com.selleren.ntplayer.core.network.PlaybackMessageKey
import com.selleren.ntplayer.core.player.NaturalVodEndAction
import com.selleren.ntplayer.core.player.NtPlayerEngine
import com.selleren.ntplayer.core.player.PlaybackLifecyclePolicy
import com.selleren.ntplayer.core.player.PlaybackProgressWatchdog
import com.selleren.ntplayer.core.player.PlaybackRecoveryMode
import com.selleren.ntplayer.core.player.PlaybackRecoveryPolicy
import com.selleren.ntplayer.core.player.PlaybackStartupPolicy
import com.selleren.ntplayer.core.player.VodCompletionGate
import com.selleren.ntplayer.core.player.VodCompletionPolicy
import com.selleren.ntplayer.core.player.recoveryModeForStall
import kotlinx.coroutines.delay

/**
 * Everything is remembered per playback session, so a new session starts with a fresh engine,
 * fresh policies and the preparing text; the decisions themselves live in core.player.
 */
@Composable
fun PlayerScreen(
    item: PlayingMedia,
    movies: List<MediaEntry>,
    dataSourceFactoryFor: (Boolean) -> DataSource.Factory,
    onBack: () -> Unit,
    onShowDetails: () -> Unit,
    onPlayMovie: (Long, String) -> Unit,
    onPlayNextEpisode: (Long) -> Unit,
) {
    val context = LocalContext.current
    val session = item.sessionId
    val kind = item.entry.kind
    // status holds a string resource id; null hides the status line.
    var status by remember(session) { mutableStateOf<Int?>(R.string.preparing_av) }
    var failed by remember(session) { mutableStateOf(false) }
    var firstFrame by remember(session) { mutableStateOf(false) }
    var playing by remember(session) { mutableStateOf(false) }
    var offerNextEpisode by remember(session) { mutableStateOf(false) }
    var endAction by remember(session) { mutableStateOf<NaturalVodEndAction?>(null) }
    // Each scheduled retry gets a sequence one above the last, so consecutive retries differ even
    // when delay and mode match.
    var pendingRetry by remember(session) { mutableStateOf<PendingPlaybackRetry?>(null) }
    val recovery = remember(session) { PlaybackRecoveryPolicy() }
    val lifecyclePolicy = remember(session) { PlaybackLifecyclePolicy() }
    // Built for this session's content kind; onPlaybackEnded asks it which end action applies.
    val gate = remember(session) { VodCompletionGate(kind) }
    // Computed once per session from the movies passed in; a later change to that list is not
    // picked up until a new session.
    val recommendations = remember(session) {
        VodCompletionPolicy.movieRecommendations(item.entry, movies)
    }

    // Schedules an automatic retry while the policy has a delay left; otherwise the failure text
    // stays and the retry button is offered.
    fun recover(mode: PlaybackRecoveryMode?, retryingText: Int, failedText: Int) {
        // nextDelayMillis is called only when a mode exists. Example: a mode with a 2000 ms delay
        // gives failed false, the retrying text and a new retry; a null mode or a null delay gives
        // failed true and the failure text, with nothing scheduled.
        val delayMillis = mode?.let { recovery.nextDelayMillis() }
        failed = mode == null || delayMillis == null
        status = if (failed) failedText else retryingText
        if (mode != null && delayMillis != null) {
            pendingRetry = PendingPlaybackRetry((pendingRetry?.sequence ?: 0) + 1, delayMillis, mode)
        }
    }

    // The data source factory is chosen by the item's allowInsecureHttp flag.
    val engine = remember(session) {
        NtPlayerEngine(
            context = context,
            mediaDataSourceFactory = dataSourceFactoryFor(item.allowInsecureHttp),
            contentKind = kind,
            onError = { issue ->
                val retryingText = if (issue.messageKey == PlaybackMessageKey.NETWORK) {
                    // Network issues get their own retrying text and every other key the generic
                    // one; the failure text always comes from the issue's key.
                    R.string.connection_interrupted_retrying
                } else {
                    R.string.retrying_playback
                }
                recover(issue.recoveryMode, retryingText, issue.messageKey.resourceId())
            },
            onFirstFrame = {
                firstFrame = true
                failed = false
                status = null
                recovery.onFirstFrame()
            },
            onPlaybackActivityChanged = { isPlaying ->
                playing = isPlaying
                if (isPlaying && status == R.string.resuming_playback) status = null
            },
            onPlaybackIntentChanged = {},
            onPlaybackEnded = {
                gate.consumeNaturalEnd(
                    hasNextEpisode = item.nextEpisode != null,
                    hasMovieRecommendations = recommendations.isNotEmpty(),
                )?.let { endAction = it }
            },
        )
    }
    // Keyed on the per-session engine, so playback starts once per session and the engine is
    // closed when the session changes or the screen leaves composition.
    DisposableEffect(engine) {
        engine.play(item.address, item.entry.format)
        onDispose { engine.close() }
    }
    // A null pendingRetry does nothing, and a new value cancels a wait in progress. Clearing
    // firstFrame before retrying restarts the slow-start notice and puts the watchdog back on the
    // startup budget.
    LaunchedEffect(pendingRetry) {
        val retry = pendingRetry ?: return@LaunchedEffect
        delay(retry.delayMillis)
        firstFrame = false
        engine.retry(retry.mode)
    }
    // Before the first frame, a status still on the preparing text becomes the slow-start notice
    // after the delay; any other status, such as a retrying text, is left as it is.
    LaunchedEffect(engine, firstFrame) {
        if (firstFrame) return@LaunchedEffect
        delay(PlaybackStartupPolicy.SLOW_START_NOTICE_MILLIS)
        if (status == R.string.preparing_av) status = R.string.slow_start
    }
    // The recovery policy resets only after playing continuously for the stable period; pausing
    // earlier cancels the wait, because the effect restarts whenever playing changes.
    LaunchedEffect(engine, playing) {
        if (!playing) return@LaunchedEffect
        delay(PlaybackStartupPolicy.STABLE_PLAYBACK_MILLIS)
        recovery.resetAfterStablePlayback()
    }
    // The startup budget applies until a frame is shown, the rebuffer budget after it.
    LaunchedEffect(engine, firstFrame) {
        // A new watchdog is built each time firstFrame changes, so its observed time starts again
        // from zero.
        val watchdog = PlaybackProgressWatchdog(
            if (firstFrame) {
                PlaybackStartupPolicy.rebufferTimeoutMillis(kind)
            } else {
                PlaybackStartupPolicy.timeoutMillis(kind)
            },
        )
        // The loop ends only when the effect is cancelled, by a new engine, a firstFrame change or
        // leaving composition.
        while (true) {
            delay(PlaybackStartupPolicy.PROGRESS_SAMPLE_MILLIS)
            val player = engine.player
            // Recomputed on every sample, so the next-episode button appears and disappears with
            // the position.
            offerNextEpisode = VodCompletionPolicy.shouldOfferNextEpisode(
                positionMillis = player.currentPosition,
                durationMillis = player.duration,
                hasNextEpisode = item.nextEpisode != null,
            )
            // Each sample reports one sample period elapsed, whether playback is wanted, whether
            // the player is buffering, and the position.
            val stalled = watchdog.observe(
                elapsedMillis = PlaybackStartupPolicy.PROGRESS_SAMPLE_MILLIS,
                active = player.playWhenReady,
                buffering = player.playbackState == Player.STATE_BUFFERING,
                positionMillis = player.currentPosition,
            )
            if (stalled) {
                // Resetting before recovering keeps the same stall from being reported again on
                // the next sample.
                watchdog.reset()
                recover(
                    recoveryModeForStall(kind),
                    R.string.playback_stalled_retrying,
                    R.string.playback_stalled_failed,
                )
            }
        }
    }
    // Only PLAY_NEXT_EPISODE acts here, with this session's id; the other end actions are drawn
    // below.
    LaunchedEffect(endAction) {
        if (endAction == NaturalVodEndAction.PLAY_NEXT_EPISODE) onPlayNextEpisode(session)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, engine) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Whether the player wanted to play is recorded before pausing; on ON_START the
                // player resumes only when consumeResumeOnStart returns true.
                lifecyclePolicy.onStop(engine.player.playWhenReady)
                engine.player.pause()
            } else if (event == Lifecycle.Event.ON_START && lifecyclePolicy.consumeResumeOnStart()) {
                // A failed player plays nothing on resume, so its failure text stays.
                if (!failed) status = R.string.resuming_playback
                engine.player.play()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // System back goes to the same onBack as the on-screen button.
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The view is created once; update sets engine.player again on recomposition, so the same
        // view picks up a new session's engine.
        AndroidView(
            factory = { PlayerView(it).apply { useController = true } },
            update = { it.player = engine.player },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.padding(16.dp)) {
            Row {
                TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                TextButton(onClick = onShowDetails) { Text(stringResource(R.string.information)) }
                if (offerNextEpisode) {
                    TextButton(onClick = { onPlayNextEpisode(session) }) {
                        Text(stringResource(R.string.next_episode))
                    }
                }
            }
            status?.let { Text(stringResource(it), color = Color.White) }
            // The manual retry resets the recovery policy and restarts from the primary, while
            // automatic retries use the mode the policy chose.
            if (failed) {
                Button(
                    onClick = {
                        recovery.resetForNewMediaOrUserRetry()
                        failed = false
                        status = R.string.retrying_playback
                        firstFrame = false
                        engine.retry(restartFromPrimary = true)
                    },
                ) { Text(stringResource(R.string.action_retry)) }
            }
            // A null action and PLAY_NEXT_EPISODE draw nothing here; the latter is handled by the
            // effect above.
            when (endAction) {
                NaturalVodEndAction.SHOW_MOVIE_RECOMMENDATIONS -> {
                    Text(stringResource(R.string.movie_finished), color = Color.White)
                    Text(stringResource(R.string.you_may_also_like), color = Color.White)
                    // Each button passes this session's id with the chosen movie's id.
                    recommendations.forEach { movie ->
                        TextButton(onClick = { onPlayMovie(session, movie.id) }) { Text(movie.title) }
                    }
                }
                NaturalVodEndAction.STAY_ON_FINAL_FRAME -> {
                    Text(stringResource(R.string.end), color = Color.White)
                    Text(stringResource(R.string.no_more_titles), color = Color.White)
                }
                else -> Unit
            }
        }
    }
}
