package io.github.quatetix.browser

/**
 * JNI bridge to the native `aurora_browser_client` library. Requests and replies
 * are passed as strings.
 */
object NativeBrowser {
    /**
     * The library loads on first access to this object. If it is missing, that access throws
     * UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("aurora_browser_client")
    }

    external fun execute(path: String, request: String): String

    external fun network(path: String, request: String, secret: ByteArray, roots: ByteArray): String
}
