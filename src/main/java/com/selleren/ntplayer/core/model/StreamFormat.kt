/*
 * Enumerates stream formats: AUTO plus the specific HLS, MP4 and MPEG_TS.
 */
package com.selleren.ntplayer.core.model

enum class StreamFormat {
    AUTO,
    HLS,
    MP4,
    MPEG_TS,
}
