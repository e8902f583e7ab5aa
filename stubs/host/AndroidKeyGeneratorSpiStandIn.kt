package com.selleren.ntplayer.stubs.host

import java.security.InvalidAlgorithmParameterException
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device keystore's KeyGenerator "AES": makes a JDK AES key and keeps it under
 * the alias of the KeyGenParameterSpec it was initialised with. The spec is read by method name,
 * not by class, because it comes from a Robolectric sandbox's Android classes.
 */
class AndroidKeyGeneratorSpiStandIn : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256

    /**
     * The spec's purposes and block modes are ignored here, unlike on a device.
     */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        keySize = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: keySize
    }

    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(keySize / 8).also(SecureRandom()::nextBytes), "AES")
        AndroidKeyStoreStandIn.keys[checkNotNull(alias) { "not initialised" }] = key
        return key
    }
}
