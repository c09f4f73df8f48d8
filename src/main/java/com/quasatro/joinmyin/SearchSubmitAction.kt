/*
 * Keyboard action that copies the typed search into the query with outer whitespace trimmed, then
 * clears the focus.
 */
package com.quasatro.joinmyin

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class SearchSubmitAction(
    private val focus: FocusManager, private val search: MutableState<String>, private val query: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        query.value = search.value.trim()
        focus.clearFocus()
    }
}
