/*
 * Shows a panel of history links that match the address-bar query, looked up off the main thread
 * after a short pause. An effect keyed on the query and history clears old matches, waits, runs
 * lookup on the IO dispatcher, then records which query the results belong to. Nothing is drawn
 * until that recorded query equals the current one and at least one match exists. Tapping a row
 * passes its URL to choose.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun AddressHistory(
    query: String,
    history: List<Link>,
    lookup: (String) -> List<Link>,
    choose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Records which query the current matches were computed for, so results from an earlier query
    // are not shown; null until the first lookup finishes.
    var matchedQuery by remember { mutableStateOf<String?>(null) }
    var matches by remember { mutableStateOf<List<Link>>(emptyList()) }
    // A change to query or history cancels the running effect and starts a new one, so during fast
    // typing only the last value outlasts the delay and reaches lookup.
    LaunchedEffect(query, history) {
        // Clearing first hides the previous query's suggestions while the new lookup is pending.
        matches = emptyList()
        // Let normal address typing finish before reading history.
        delay(100)
        matches = try {
            // The IO dispatcher lets lookup block, for example on storage reads, without stalling
            // composition.
            withContext(Dispatchers.IO) { lookup(query) }
        } catch (error: CancellationException) {
            // Cancellation must propagate so a restarted effect stops here instead of being
            // treated as a failed lookup and writing results.
            throw error
        } catch (_: Exception) {
            // Any other failure yields no matches, which hides the panel.
            emptyList()
        }
        matchedQuery = query
    }
    // For example, typing "ex" then "exa" leaves matchedQuery at "ex" until the new lookup
    // completes, so the panel stays hidden for at least 100 ms plus lookup time.
    if (matchedQuery != query || matches.isEmpty()) return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("browser-history-suggestions"),
        shape = RoundedCornerShape(22.dp),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            Text(
                text = "History",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            LazyColumn(
                modifier = Modifier.heightIn(max = 240.dp),
            ) {
                // Rows are keyed by URL, which keeps each row's identity stable when the list
                // changes.
                items(
                    matches,
                    key = { it.url },
                ) { link ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { choose(link.url) }
                            .padding(16.dp)
                            .testTag("browser-history-suggestion"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_history),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = link.title.ifBlank { link.url },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = link.url,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
