package com.selleren.ntplayer.stubs.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Stand-in for the device keystore's KeyStore "AndroidKeyStore": the in-memory secret keys of
 * [AndroidKeyStoreStandIn]. Like the device's, it loads from nothing, and keys enter it only
 * through its KeyGenerator; certificates and streams are not part of the stand-in.
 */
class AndroidKeyStoreSpiStandIn : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    /**
     * A non-null stream is ignored here, but a device refuses it.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    /** The device's keystore hands out a key entry without a password, unlike the JDK default. */
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    /**
     * Importing a key throws here, but the device's keystore accepts a key given this way.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}
