/*
 * Wraps a completion callback so it fires at most once, passing proceed only when the prompt is
 * permitted.
 */
package io.github.quatetix.browser

class CertificatePrompt(
    val host: String,
    val permitted: Boolean,
    private val complete: (Boolean) -> Unit,
) {
    private var answered = false

    fun answer(proceed: Boolean) {
        if (answered) return
        answered = true
        complete(proceed && permitted)
    }
}
