package com.selleren.ntplayer.core.network

import java.io.IOException

/**
 * Private to this file, so callers elsewhere cannot catch it by type.
 */
private class BodyLimitException : IOException()
