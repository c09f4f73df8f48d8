/*
 * Grid span callback that gives each item two columns, which is a whole row in a two-column grid.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

object FullRowGridSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(item: LazyGridItemSpanScope) = GridItemSpan(2) // spans two columns
}
