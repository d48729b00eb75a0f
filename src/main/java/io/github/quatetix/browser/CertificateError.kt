package io.github.quatetix.browser

import android.net.http.SslCertificate
import android.net.http.SslError
import java.net.URI
import java.security.MessageDigest

object CertificateError {

    // Only plain https URLs without user info or control characters yield a host.
    fun host(raw: String): String? = runCatching {
        // A malformed URI throws here; runCatching turns that into null.
        val uri = URI(raw)
        if (uri.scheme != "https" || uri.host == null || uri.rawUserInfo != null ||
            raw.length > 8192 || raw.any(Char::isISOControl)) null else uri.host
    }.getOrNull()

    // The user may only bypass date and trust errors, never a host mismatch or an invalid certificate.
    fun mayProceed(errors: Set<Int>): Boolean =
        errors.isNotEmpty() && errors.all { it in setOf(
            SslError.SSL_NOTYETVALID,
            SslError.SSL_DATE_INVALID,
            SslError.SSL_EXPIRED,
            SslError.SSL_UNTRUSTED,
        ) }

    /**
     * Lowercase hex SHA-256 of the saved certificate bytes, 64 characters; a byte of -1 formats as
     * "ff".
     */
    fun fingerprint(certificate: SslCertificate?): String? = runCatching {
        val certificate = certificate ?: return null
        val data = SslCertificate.saveState(certificate)?.getByteArray("x509-certificate") ?: return null
        val hash = MessageDigest.getInstance("SHA-256").digest(data)
        hash.joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
