package com.selleren.ntplayer.core.network

import java.io.IOException

/** A cleartext request was attempted without the required consent. */
internal class CleartextConsentRequiredException :
    IOException("Cleartext consent required")
