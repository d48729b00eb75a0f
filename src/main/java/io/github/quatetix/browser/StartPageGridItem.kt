/*
 * Draws one start page link tile for a lazy grid. Given an index, it finds the Link in its list
 * and shows a rounded globe icon above a label. Tapping the tile hands control to a
 * StartPageNavigateAction built from the shared BrowserModel and that link.
 */
package io.github.quatetix.browser

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A tile in the start page link grid; falls back to the URL's host when the title is blank. */
class StartPageGridItem(
    private val items: List<Link>,
    private val model: BrowserModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be in 0 until items.size, or this throws, so the grid's item count has to
        // match this list.
        val link = items[index]
        // The click handler sits on the whole Column, so the icon and the label form one tap
        // target.
        Column(
            modifier = Modifier.clickable(onClick = StartPageNavigateAction(model, link)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // With no content description, accessibility services skip the icon and read only
                // the label.
                Icon(
                    painter = painterResource(R.drawable.ic_browser_globe),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = link.title.ifBlank { Uri.parse(link.url).host.orEmpty() },
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
