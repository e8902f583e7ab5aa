package com.selleren.ntplayer.core.model

/** Transport selected for one exchange with an Xtream service. */
enum class XtreamConnectionMode {
    /**
     * Entry order matters to any code that stores or compares ordinals.
     */
    PROTECTED_POST,

    NATIVE_LEGACY_GET,
}
