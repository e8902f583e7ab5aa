package com.selleren.ntplayer.stubs.host

import java.security.Provider
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: AES keys are
 * generated for a KeyGenParameterSpec alias and held in memory. Only JDK types cross it, so a
 * provider registered from one Robolectric sandbox serves the others too. The app never registers
 * it: the launcher and the tests call [install] before the application starts.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.$NAME", AndroidKeyStoreSpiStandIn::class.java.name)
        put("KeyGenerator.AES", AndroidKeyGeneratorSpiStandIn::class.java.name)
    }

    /**
     * Keys live only in memory and are lost when the process ends, unlike a device's.
     */
    companion object {
        private const val NAME = "AndroidKeyStore"

        /** Keys by alias, shared by every KeyStore and KeyGenerator instance, as on a device. */
        internal val keys = ConcurrentHashMap<String, SecretKey>()

        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
