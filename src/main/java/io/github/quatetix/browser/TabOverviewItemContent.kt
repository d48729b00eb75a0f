/*
 * Draws one tab card in the tab overview grid: a rounded preview box that selects the tab when
 * tapped, with a close button and an optional private label, and a one-line title below it. The
 * box shows the tab's thumbnail, or a globe icon with the title and URL host when there is no
 * thumbnail. Select and close actions are remembered with model and tab as keys, so recomposition
 * reuses them until either changes.
 */
package io.github.quatetix.browser

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Grid item content as a class with a composable invoke operator, so one instance can serve every
 * item of a lazy grid.
 */
internal class TabOverviewItemContent(
    private val items: List<Tab>,
    private val model: BrowserModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid supplies index, which must lie within items; an index out of range throws here.
        val tab = items[index]
        Column {
            // An aspect ratio of 0.67 makes a portrait card; a card 150dp wide is about 224dp
            // tall. The test tag includes the tab id so tests can find a particular card.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.67f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = remember(model, tab) { TabSelectAction(model, tab) })
                    .testTag("browser-tab:${tab.id}"),
                contentAlignment = Alignment.TopStart,
            ) {
                // The thumbnail is cropped to fill the whole card.
                tab.thumbnail?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // This fallback runs only when there is no thumbnail, so exactly one of the two
                // branches draws.
                if (tab.thumbnail == null) {
                    Column(Modifier.padding(16.dp)) {
                        Icon(
                            painter = painterResource(R.drawable.ic_browser_globe),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(24.dp))
                        Text(tab.title, fontWeight = FontWeight.Bold)
                        // A URL with no host, such as "about:blank", gives a null host, which
                        // shows as an empty line.
                        Text(
                            Uri.parse(tab.url).host.orEmpty(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // It is declared after the preview content, so it draws on top of the thumbnail in
                // the top-end corner.
                FilledTonalIconButton(
                    onClick = remember(model, tab) { TabCloseAction(model, tab) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(36.dp),
                ) {
                    Icon(Icons.Rounded.Close, null)
                }
                // The label is declared last, so it draws over the thumbnail at the bottom-start
                // corner.
                if (tab.privateMode) {
                    Text(
                        "Private",
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(12.dp)
                    )
                }
            }
            // The title also appears under the card, because a thumbnail hides the title inside
            // the box; ellipsis keeps it to one line.
            Text(
                tab.title,
                Modifier.padding(top = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
