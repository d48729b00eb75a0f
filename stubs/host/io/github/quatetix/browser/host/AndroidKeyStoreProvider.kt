// Stand-in for the device keystore: a JCA provider named "AndroidKeyStore" that generates AES keys
// for the aliases of KeyGenParameterSpec and keeps them in this process's memory, never on disk.
// Registered by the start and the tests (Host.install); never compiled into the app.
package io.github.quatetix.browser.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?) = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?) = Generator()
        })
    }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secretKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = secretKeys.containsKey(alias)
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = secretKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    inner class Generator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256
        private var random = SecureRandom()

        // The spec is Android's KeyGenParameterSpec, read by name: each Robolectric sandbox loads its own copy.
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and key size are read from the spec; purposes, block modes, paddings
            // and authentication rules are ignored, while Android's keystore enforces them on
            // every use of the key.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            size = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        override fun engineInit(size: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        /**
         * The key is a plain SecretKeySpec whose getEncoded gives its bytes, unlike Android's
         * keystore keys, whose material is never handed out.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { secretKeys[alias] = it }
    }
}
