/*
 * Copies each edit into search only; the query is left for submit or clear to set.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class SearchTextChangeAction(private val search: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        search.value = text
    }
}
