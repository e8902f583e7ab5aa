/*
 * Detects buffering that makes no progress, summing the elapsed time of each call in which the
 * position stayed still. An inactive call clears the history.
 */
package com.selleren.ntplayer.core.player

class PlaybackProgressWatchdog(
    private val timeoutMillis: Long,
) {
    private var lastPositionMillis: Long? = null
    private var stalledMillis = 0L

    init {
        require(timeoutMillis > 0L)
    }

    fun observe(
        elapsedMillis: Long,
        active: Boolean,
        buffering: Boolean,
        positionMillis: Long,
    ): Boolean {
        require(elapsedMillis >= 0L)

        if (!active) {
            reset()
            return false
        }

        val previousPosition = lastPositionMillis
        lastPositionMillis = positionMillis
        // The first call after a reset counts as advanced, so stalling is timed from the second
        // call.
        val advanced = previousPosition == null || positionMillis > previousPosition
        if (!buffering || advanced) {
            stalledMillis = 0L
            return false
        }

        // Example: with a 10000 ms timeout and a call every 1000 ms while buffering at the same
        // position, the tenth stalled call returns true.
        stalledMillis = (stalledMillis + elapsedMillis).coerceAtLeast(0L)
        return stalledMillis >= timeoutMillis
    }

    fun reset() {
        lastPositionMillis = null
        stalledMillis = 0L
    }
}
