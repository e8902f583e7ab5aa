package com.selleren.ntplayer.core.network

import java.io.IOException

/**
 * Internal, so ProviderClient can catch it by type and report ResponseTooLarge.
 */
internal class BodyLimitException : IOException()
