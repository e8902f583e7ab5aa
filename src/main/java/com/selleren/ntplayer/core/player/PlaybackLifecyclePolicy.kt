/*
 * Remembers whether playback was wanted at stop and hands that answer out once.
 */
package com.selleren.ntplayer.core.player

class PlaybackLifecyclePolicy {
    private var resumeOnStart = false

    fun onStop(wasPlayWhenReady: Boolean) {
        resumeOnStart = wasPlayWhenReady
    }

    fun consumeResumeOnStart(): Boolean = resumeOnStart.also { resumeOnStart = false }
}
