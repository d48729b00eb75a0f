/*
 * Composable that shows a link's title on one ellipsized line, and falls back to its URL when the
 * title is empty or whitespace.
 */
package io.github.quatetix.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class LinkTitle(private val link: Link) {
    @Composable
    operator fun invoke() {
        Text(
            link.title.ifBlank { link.url },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
