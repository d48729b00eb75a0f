package io.github.quatetix.browser

/** The tabs to reopen: regular tabs only, in order, with the selection moved onto them. */
data class BrowserSession(val urls: List<String>, val selected: Int) {
    companion object {
        fun capture(tabs: List<Pair<String, Boolean>>, selected: Int): BrowserSession {
            val kept = tabs.indices.filter { !tabs[it].second }
            return BrowserSession(
                kept.map { tabs[it].first.takeIf(BrowserModel::webUrl).orEmpty() },
                kept.indexOfLast { it <= selected }.coerceAtLeast(0),
            )
        }
    }
}
