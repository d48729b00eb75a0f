/*
 * Draws the library entry at a given index as a clickable list row showing the link's title and
 * date. Tapping the row runs NavigateToLink. When the model's library is "Favourites", a trailing
 * star button calls model.mutate with "favourite", the link's url and title, and true.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class LibraryItemContent(private val items: List<*>, private val model: BrowserModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a Link, or this cast throws ClassCastException.
        val link = items[index] as Link
        // Remembered per model and link, so recomposition reuses the same click handler instead of
        // building a new one.
        val onClick = remember(model, link) { NavigateToLink(model, link) }
        ListItem(
            headlineContent = { LinkTitle(link)() },
            modifier = Modifier.clickable(onClick = onClick),
            supportingContent = { LinkDate(link)() },
            trailingContent = {
                if (model.library == "Favourites") {
                    val onClick = remember(model, link) {
                        { model.mutate("favourite", link.url, link.title, true) }
                    }
                    IconButton(onClick) { Icon(Icons.Outlined.Star, null) }
                }
            }
        )
    }
}
