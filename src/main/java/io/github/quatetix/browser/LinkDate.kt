/*
 * Composable that shows a link's timestamp as a short date and time on one ellipsized line.
 */
package io.github.quatetix.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import java.text.DateFormat
import java.util.Date

internal class LinkDate(private val link: Link) {
    @Composable
    operator fun invoke() {
        // A timestamp of zero or less counts as unset, so the URL is shown instead.
        Text(
            if (link.at > 0) DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(link.at)) else link.url,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
