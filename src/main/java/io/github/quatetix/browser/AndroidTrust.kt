/*
 * Builds one US-ASCII byte array of PEM certificate blocks from the issuers accepted by the
 * platform's default X.509 trust managers. Code that needs a PEM root bundle can then reuse the
 * device's trusted certificate authorities.
 */
package io.github.quatetix.browser

import android.util.Base64
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object AndroidTrust {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun roots(): ByteArray {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trust store, not a custom
        // one.
        factory.init(null as KeyStore?)
        // Trust managers that are not X.509 are dropped.
        val managers = factory.trustManagers.filterIsInstance<X509TrustManager>()
        val certificates = mutableListOf<X509Certificate>()
        managers.forEach { certificates += it.acceptedIssuers }
        // An empty list fails loudly instead of returning an empty bundle.
        if (certificates.isEmpty()) throw IllegalStateException("Android trust certificates are unavailable")
        // Concatenated PEM bundle of the system trust anchors
        return certificates.joinToString("\n") { certificate ->
            val encoded = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")
            "-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----\n"
        }.toByteArray(Charsets.US_ASCII)
    }
}
