/*
 * Renders the browser's downloads screen from the list and error flows in model.downloads, both
 * collected as Compose state. It shows a header, a clear-finished action, a
 * notification-permission prompt on Android 13 and later, and a lazy list of download cards with
 * status, progress, date, source and a cancel or open action. Clearing history goes through a
 * confirmation dialog whose visibility is local state. The result of opening a file is written
 * into model.error. The button and dialog labels are top-level composable lambdas passed as
 * content slots.
 */
package io.github.quatetix.browser

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsHeader
import java.text.DateFormat
import java.util.Date

@Composable
fun BrowserDownloadsPage(model: BrowserModel) {
    // Each emission from these flows triggers recomposition, so the cards and the error line
    // always reflect the latest values.
    val list by model.downloads.items.collectAsState()
    val problem by model.downloads.problem.collectAsState()
    val context = LocalContext.current
    // The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
    // start as granted. The value is remembered across recompositions and afterwards changes only
    // through the launcher callback.
    var notificationsGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback receives the user's grant or denial, which hides the prompt button once it is
    // granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { notificationsGranted = it }
    var showClearDialog by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().safeDrawingPadding().testTag("browser-downloads-page")) {
        SettingsHeader("Downloads", "Aurora Browser", onBack = { model.downloadsPage = false })
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Saved in Downloads", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The button is enabled only if at least one item is not active, so a list of only
            // running downloads leaves it disabled.
            TextButton(onClick = { showClearDialog = true }, enabled = list.any { !it.active }, modifier = Modifier.testTag("downloads-clear"), content = clearFinishedButton)
        }
        // The SDK check is repeated so the permission request is launched only on versions where
        // it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted) {
            TextButton({ launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = allowNotificationsLabel)
        }
        problem?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        // The empty message sits above a LazyColumn that is still composed but has no rows.
        if (list.isEmpty()) Text("No downloads yet", Modifier.padding(24.dp))
        // weight(1f) gives the list the remaining height of the Column, so the header and prompts
        // stay fixed while the rows scroll.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { items(list, key = { it.id }) { item ->
            Surface(Modifier.fillMaxWidth().testTag("download:${item.id}"), shape = MaterialTheme.shapes.large, tonalElevation = 2.dp) { Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A negative total means the size is unknown and drops the "/ total" part. For
                // example, a private item with total -1 reads as its state, then the bytes
                // downloaded so far, then "Private".
                Text(
                    "${item.state} · ${Formatter.formatShortFileSize(context, item.bytes)}" +
                        (if (item.total >= 0) " / ${Formatter.formatShortFileSize(context, item.total)}" else "") +
                        (if (item.privateMode) " · Private" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A determinate bar is drawn only when total is above zero, which avoids dividing
                // by zero. For example, 250 of 1000 bytes gives 0.25, and coerceIn caps the value
                // at 1 if bytes exceed total. Otherwise an indeterminate bar is shown.
                if (item.active) if (item.total > 0) LinearProgressIndicator({ (item.bytes.toFloat() / item.total).coerceIn(0f, 1f) }, Modifier.fillMaxWidth()) else LinearProgressIndicator(Modifier.fillMaxWidth())
                // item.at is passed to Date as milliseconds since the epoch and is formatted with
                // the device locale's short date and time styles.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.at)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (item.source.isNotEmpty()) Text(item.source, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Active items offer Cancel. Of the inactive ones, only an exact "Complete" state
                // gets Open, so other finished states show no action.
                if (item.active) {
                    TextButton(onClick = { model.downloads.cancel(item.id) }, modifier = Modifier.testTag("download-cancel:${item.id}"), content = cancelButton)
                } else if (item.state == "Complete") {
                    // Whatever open returns is stored in model.error.
                    TextButton({ model.error = model.downloads.open(item) }, Modifier.testTag("download-open:${item.id}"), content = openButton)
                }
            } } }
        }
    }
    // The dialog is outside the Column. Confirming calls clear() and then hides the dialog, while
    // tapping outside or pressing Cancel only hides it.
    if (showClearDialog) AlertDialog(
        onDismissRequest = { showClearDialog = false },
        confirmButton = { TextButton(onClick = { model.downloads.clear(); showClearDialog = false }, content = clearHistoryButton) },
        dismissButton = { TextButton(onClick = { showClearDialog = false }, content = cancelConfirmButton) },
        title = clearHistoryConfirmationTitle,
        text = clearHistoryConfirmationText,
    )
}

/**
 * The labels are typed as RowScope composables so they fit TextButton's content slot directly.
 */
internal val clearFinishedButton: @Composable RowScope.() -> Unit = {
    Text("Clear finished")
}

internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = {
    Text("Allow download notifications")
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val openButton: @Composable RowScope.() -> Unit = {
    Text("Open")
}

/**
 * Title and text labels take no RowScope because AlertDialog's title and text slots are plain
 * composables.
 */
internal val clearHistoryConfirmationTitle: @Composable () -> Unit = {
    Text("Clear finished download history?")
}

internal val clearHistoryButton: @Composable RowScope.() -> Unit = {
    Text("Clear history")
}

internal val cancelConfirmButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val clearHistoryConfirmationText: @Composable () -> Unit = {
    Text("Downloaded files stay in Downloads. Active downloads remain in this list.")
}
