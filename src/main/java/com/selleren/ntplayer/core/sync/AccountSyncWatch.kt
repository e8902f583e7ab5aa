/*
 * Describes playback progress for one item: its position and update time, plus optional duration,
 * parent, title, completion and episode details.
 */
package com.selleren.ntplayer.core.sync

data class AccountSyncWatch(
    val ref: String,
    val kind: String,
    val position: Int,
    val duration: Int? = null,
    val updatedAt: Long,
    val parentRef: String? = null,
    val title: String? = null,
    val completedAt: Long? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    /**
     * Returns fixed text instead of the generated output, so logs omit titles and positions.
     */
    override fun toString(): String = "[protected synchronized progress]"
}
