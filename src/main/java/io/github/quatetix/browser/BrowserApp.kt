package io.github.quatetix.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.quatetix.shared.settings.SettingsHeader
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsGroup
import kotlinx.coroutines.launch

/** Leaves address editing; focus goes first, while the editor is still in place to give it up. */
internal fun dismissAddress(focus: FocusManager, addressEditing: MutableState<Boolean>) {
    focus.clearFocus(force = true)
    addressEditing.value = false
}

/** The browser screen: the selected tab with its bars, and every page and dialog above it. */
@Composable
internal fun BrowserApp(model: BrowserModel) {
    val focus = LocalFocusManager.current
    val editing = remember { mutableStateOf(false) }
    val finding = remember { mutableStateOf(false) }
    val tab = model.tab
    DisposableEffect(model) {
        // A long press is shown once the finger that made it is lifted.
        model.contextPresenter = { context -> model.tab?.session?.web?.contextAfterRelease { model.presentContext(context) } }
        onDispose { model.contextPresenter = null }
    }
    BackHandler(
        editing.value || finding.value || model.downloadsPage || model.settings || model.library != null ||
            model.overview || tab?.back == true,
    ) {
        when {
            editing.value -> dismissAddress(focus, editing)
            finding.value -> { finding.value = false; tab?.session?.finder?.clear() }
            model.downloadsPage -> model.downloadsPage = false
            model.settings -> model.settings = false
            model.library != null -> model.library = null
            model.overview -> model.overview = false
            else -> tab?.session?.goBack()
        }
    }
    Surface(Modifier.fillMaxSize()) {
        when {
            model.downloadsPage -> BrowserDownloadsPage(model)
            model.autofill.editor -> AutofillEditor(model)
            model.settings -> BrowserSettings(model)
            model.library != null -> BrowserLibrary(model)
            model.overview -> TabOverview(model)
            tab != null -> BrowserPage(model, tab, editing, finding)
        }
    }
    BrowserDialogs(model)
    AutofillReview(model)
}

@Composable
private fun BrowserPage(model: BrowserModel, tab: Tab, editing: MutableState<Boolean>, finding: MutableState<Boolean>) {
    val focus = LocalFocusManager.current
    var query by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        if (editing.value) {
            AddressEditor(
                initial = tab.url,
                dismiss = remember(focus) { DismissAddressReference(focus, editing) },
                queryChanged = { query = it },
                navigate = { input, invalid -> model.navigate(input, invalid) },
            )
            AddressHistory(
                query, model.history, remember(model) { SuggestionsReference(model.data) },
                choose = { url -> if (model.navigate(url)) dismissAddress(focus, editing) },
            )
        } else AddressBar(model, tab, editing, finding)
        if (finding.value) FindBar(tab, finding)
        if (tab.loading) LinearProgressIndicator({ tab.progress }, Modifier.fillMaxWidth().testTag("browser-progress"))
        Box(Modifier.weight(1f).fillMaxWidth().pointerInput(editing.value, remember(editing, focus) { AddressTapHandler(editing, focus) })) {
            when {
                tab.startPage -> StartPage(model)
                tab.stopped -> PageMessage("This page stopped. Reload to open it again.", "Reload", model::reload)
                else -> {
                    PageView(model, tab)
                    tab.error?.let { PageMessage(it, "Retry", model::reload) }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            IconButton({ tab.session.goBack() }, enabled = tab.back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            IconButton({ tab.session.goForward() }, enabled = tab.forward) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Forward") }
            IconButton(model::startPage) { Icon(Icons.Filled.Home, "Start page") }
        }
    }
}

@Composable
private fun AddressBar(model: BrowserModel, tab: Tab, editing: MutableState<Boolean>, finding: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).clickable { editing.value = true }.padding(vertical = 12.dp).testTag("browser-address"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tab.secure) Icon(Icons.Filled.Lock, "Secure connection", Modifier.size(16.dp).testTag("browser-secure"))
            Text(
                if (tab.startPage) "Search or address" else tab.url,
                Modifier.padding(start = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (tab.startPage) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (tab.loading) IconButton({ tab.session.stop() }) { Icon(Icons.Filled.Close, "Stop") }
        else IconButton(model::reload, enabled = !tab.startPage) { Icon(Icons.Filled.Refresh, "Reload") }
        Box(
            Modifier.size(48.dp).clickable { overview(model) }.testTag("browser-tabs"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "${model.tabs.size}",
                Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        BrowserMenu(model, tab, finding)
    }
}

/** Opens the tab overview with a fresh picture of the selected page. */
private fun overview(model: BrowserModel) {
    model.tab?.let { tab ->
        tab.session.web?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
            tab.thumbnail = Bitmap.createBitmap(view.width / 2, view.height / 2, Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply { scale(0.5f, 0.5f) }.let(view::draw)
            }
        }
    }
    model.overview = true
}

@Composable
private fun BrowserMenu(model: BrowserModel, tab: Tab, finding: MutableState<Boolean>) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    @Composable fun item(label: String, action: () -> Unit) =
        DropdownMenuItem({ Text(label) }, onClick = { open = false; action() }, modifier = Modifier.testTag("menu:$label"))
    Box {
        IconButton({ open = true }, Modifier.testTag("browser-menu")) { Icon(Icons.Filled.MoreVert, "Menu") }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            val web = !tab.startPage && BrowserModel.webUrl(tab.url)
            item("New tab") { model.newTab() }
            if (web) {
                val favourite = model.favourites.any { it.url == tab.url }
                item(if (favourite) "Remove from favourites" else "Add to favourites") {
                    model.mutate("favourite", tab.url, tab.title, favourite)
                }
            }
            item("Favourites") { model.library = "Favourites" }
            item("History") { model.library = "History" }
            item("Downloads") { model.downloadsPage = true }
            if (web) {
                item("Find in page") { finding.value = true }
                item("Save to Tasks") { model.error = savePage(context, "tasks", tab.url).ifEmpty { null } }
                item("Save to Notes") { model.error = savePage(context, "notes", tab.url).ifEmpty { null } }
                if (model.passwords.suggested) item("Fill password") { model.passwords.begin() }
                DropdownMenuItem(
                    { Row(content = fillFormLabel) },
                    onClick = { open = false; model.autofill.begin() },
                    modifier = Modifier.testTag("menu:Fill form"),
                )
            }
            item("Settings") { model.settings = true }
        }
    }
}

@Composable
private fun FindBar(tab: Tab, finding: MutableState<Boolean>) {
    var text by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text, { text = it; tab.session.finder.find(it, 0) }, Modifier.weight(1f).testTag("browser-find"),
            singleLine = true, placeholder = { Text("Find in page") },
        )
        IconButton({ tab.session.finder.find(text, 0) }, enabled = text.isNotEmpty()) { Icon(Icons.Filled.KeyboardArrowDown, "Next match") }
        IconButton({ finding.value = false; tab.session.finder.clear() }) { Icon(Icons.Filled.Close, "Close find") }
    }
}

@Composable
private fun PageView(model: BrowserModel, tab: Tab) {
    var pull by remember { mutableFloatStateOf(0f) }
    key(tab.id) {
        AndroidView(
            factory = { context -> tab.session.materialize(context).also { (it.parent as? ViewGroup)?.removeView(it) } },
            modifier = Modifier.fillMaxSize().testTag("browser-page").pointerInput(tab) {
                // Pull to refresh: a downward drag that starts while the page is at its top.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    if (tab.session.web?.canPullRefresh() != true) return@awaitEachGesture
                    do {
                        val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id } ?: break
                        pull = (change.position.y - down.position.y).coerceAtLeast(0f)
                    } while (change.pressed)
                    if (pull > 96.dp.toPx() && tab.session.web?.canPullRefresh() == true) model.reload()
                    pull = 0f
                }
            },
            onRelease = { tab.session.detach() },
            update = {
                it.importantForAutofill =
                    if (model.autofill.system) View.IMPORTANT_FOR_AUTOFILL_AUTO else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            },
        )
    }
    if (pull > 0f) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("browser-pull"))
}

@Composable
private fun PageMessage(message: String, action: String, retry: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(message, Modifier.testTag("browser-page-message"))
            Button(retry) { Text(action) }
        }
    }
}

@Composable
private fun StartPage(model: BrowserModel) {
    val items = model.favourites
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Favourites", style = MaterialTheme.typography.titleMedium)
        if (items.isEmpty()) Text("Add pages here with Add to favourites in the menu.", Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        val content = remember(items, model) { StartPageGridItem(items, model) }
        LazyVerticalGrid(GridCells.Adaptive(88.dp), Modifier.testTag("browser-start-grid"), contentPadding = PaddingValues(vertical = 16.dp)) {
            items(
                items.size,
                StartPageItemsKey({ (it as Link).url }, items),
                StartPageItemsSpan({ _, _ -> GridItemSpan(1) }, items),
                StartPageItemsContentType(StartPageItemsNullContentType, items),
            ) { content(this, it) }
        }
    }
}

@Composable
private fun TabOverview(model: BrowserModel) {
    val items = model.tabs.toList()
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ model.overview = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("${items.size} tabs", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton({ model.newTab() }, Modifier.testTag("browser-new-tab")) { Text("New tab") }
        }
        val content = remember(items, model) { TabOverviewItemContent(items, model) }
        LazyVerticalGrid(
            GridCells.Adaptive(140.dp), contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                items.size,
                TabOverviewItemKey({ it.id }, items),
                TabOverviewItemSpan({ _, _ -> GridItemSpan(1) }, items),
                TabOverviewItemContentType(TabOverviewDefaultContentType, items),
            ) { content(this, it) }
        }
    }
}

@Composable
private fun BrowserLibrary(model: BrowserModel) {
    val title = model.library ?: return
    val items = if (title == "Favourites") model.favourites else model.history
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        SettingsHeader(title, "${items.size} pages", onBack = { model.library = null })
        if (items.isEmpty()) Text("Nothing here yet", Modifier.padding(24.dp))
        val content = remember(items, model) { LibraryItemContent(items, model) }
        LazyColumn(Modifier.testTag("browser-library")) {
            items(
                items.size,
                LibraryItemsKey({ (it as Link).url }, items),
                LibraryItemsContentType(LibraryItemsNullContentType, items),
            ) { content(this, it) }
        }
    }
}

@Composable
private fun SettingRow(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change, Modifier.testTag("setting:$label"))
    }
}

@Composable
private fun BrowserSettings(model: BrowserModel) {
    SettingsPage("Settings", onBack = { model.settings = false }) {
        SettingsGroup("Search engine") {
            BrowserModel.SEARCH_ENGINES.forEach { (id, name) ->
                Row(Modifier.fillMaxWidth().clickable { model.searchEngine(id) }.testTag("engine:$id"), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(model.searchEngine == id, { model.searchEngine(id) })
                    Text(name)
                }
            }
        }
        SettingsGroup("Startup") { SettingRow("Reopen tabs", model.reopenTabs, model::reopenTabs) }
        SettingsGroup("Autofill") {
            SettingRow("Fill passwords from Aurora Passwords", model.passwords.enabled, model.passwords::toggle)
            SettingRow("Contact details", model.autofill.contact) { model.autofill.toggle("contact", it) }
            SettingRow("Postal addresses", model.autofill.address) { model.autofill.toggle("address", it) }
            SettingRow("Android autofill", model.autofill.system) { model.autofill.toggle("system", it) }
            TextButton({ model.autofill.editor = true }, Modifier.testTag("browser-my-details")) { Text("My details") }
        }
        SettingsGroup("WebDAV sync") { SyncSettings(model) }
    }
}

@Composable
private fun SyncSettings(model: BrowserModel) {
    val scope = rememberCoroutineScope()
    val folder = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val disconnect = remember { mutableStateOf(false) }
    Text(model.status, Modifier.testTag("browser-sync-status"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (model.data.preferences.getBoolean("enabled", false) && !disconnect.value) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(model::sync, Modifier.testTag("browser-sync-now"), enabled = !model.syncing) { Text(if (model.syncing) "Syncing…" else "Sync now") }
            TextButton({ disconnect.value = true }, Modifier.testTag("browser-sync-disconnect")) { Text("Disconnect") }
        }
    } else if (model.syncSetup) {
        listOf("HTTPS folder address" to folder, "Username" to username, "Password" to password).forEach { (label, state) ->
            OutlinedTextField(
                state.value, { state.value = it }, Modifier.fillMaxWidth().testTag("sync:$label"),
                enabled = !busy.value, label = { Text(label) }, singleLine = true,
                visualTransformation = if (state === password) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                { busy.value = true; scope.launch { syncSetup(model, password, folder, username, busy) } },
                Modifier.testTag("browser-sync-connect"), enabled = !busy.value,
            ) { Text(if (busy.value) "Connecting…" else "Connect") }
            TextButton({ model.syncSetup = false }, enabled = !busy.value) { Text("Cancel") }
        }
    } else TextButton({ model.syncSetup = true }, Modifier.testTag("browser-sync-setup")) { Text("Set up WebDAV sync") }
    if (disconnect.value) AlertDialog(
        onDismissRequest = { disconnect.value = false },
        confirmButton = {
            TextButton({ scope.launch { runCatching { disconnectSync(model, disconnect) }.onFailure { model.error = it.message } } }) { Text("Disconnect") }
        },
        dismissButton = { TextButton({ disconnect.value = false }) { Text("Cancel") } },
        title = { Text("Disconnect WebDAV sync?") },
        text = { Text("Favourites and history stay on this device and in the folder.") },
    )
}

@Composable
private fun BrowserDialogs(model: BrowserModel) {
    val context = LocalContext.current
    model.certificatePrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = model::cancelCertificate,
            confirmButton = {
                if (prompt.permitted) TextButton({ prompt.answer(true) }, Modifier.testTag("certificate-proceed")) { Text("Proceed anyway") }
            },
            dismissButton = { TextButton(model::cancelCertificate, Modifier.testTag("certificate-back")) { Text("Go back") } },
            title = { Text("Certificate problem") },
            text = {
                Text(
                    "The certificate of ${prompt.host} could not be verified." +
                        if (prompt.permitted) " Proceed only if you trust this website." else " This website cannot be opened safely.",
                )
            },
        )
    }
    model.externalLink?.let { link ->
        AlertDialog(
            onDismissRequest = { model.externalLink = null },
            confirmButton = {
                TextButton({ model.externalLink = null; model.error = ExternalLinks.launch(context, link.intent).ifEmpty { null } }, Modifier.testTag("external-open")) { Text("Open") }
            },
            dismissButton = { TextButton({ model.externalLink = null }) { Text("Cancel") } },
            title = { Text("Open in another app?") },
            text = { Text(link.target, maxLines = 3, overflow = TextOverflow.Ellipsis) },
        )
    }
    model.pageContext?.let { page ->
        fun act(action: () -> Unit) { if (model.consumeContext(page)) action() }
        AlertDialog(
            onDismissRequest = { model.consumeContext(page) },
            confirmButton = {},
            title = { Text(page.text.ifBlank { page.link ?: page.image.orEmpty() }, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    page.link?.let { link ->
                        TextButton({ act { model.newTab(url = link) } }, Modifier.testTag("context-open-link")) { Text("Open link in new tab") }
                        TextButton({ act { copy(context, link) } }) { Text("Copy link") }
                    }
                    page.image?.let { image ->
                        TextButton({ act { model.newTab(url = image) } }) { Text("Open image in new tab") }
                        TextButton({ act { model.error = model.downloads.enqueueUrl(image, referrer = model.tab?.url) } }) { Text("Download image") }
                    }
                }
            },
        )
    }
    model.error?.takeIf { it.isNotBlank() }?.let { message ->
        AlertDialog(
            onDismissRequest = { model.error = null },
            confirmButton = { TextButton({ model.error = null }, Modifier.testTag("browser-error-ok")) { Text("OK") } },
            text = { Text(message, Modifier.testTag("browser-error")) },
        )
    }
}

private fun copy(context: Context, link: String) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Link", link))
}
