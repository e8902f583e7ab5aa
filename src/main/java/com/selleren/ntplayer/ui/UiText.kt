package com.selleren.ntplayer.ui

/**
 * Wraps a resource id without boxing, so errors carry a localisable reference rather than text.
 */
@JvmInline
value class UiText(val resourceId: Int)
