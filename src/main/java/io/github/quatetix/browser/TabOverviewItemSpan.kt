/*
 * Turns a per-Tab span function into an index-based one, passing the grid's span scope through
 * unchanged and reading items at that index.
 */
package io.github.quatetix.browser

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TabOverviewItemSpan(
    private val span: (LazyGridItemSpanScope, Tab) -> GridItemSpan,
    private val items: List<Tab>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
