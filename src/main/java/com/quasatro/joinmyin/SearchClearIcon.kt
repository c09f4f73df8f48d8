/*
 * Shows a close button only while the search text is non-empty. Pressing it clears both the typed
 * text and the submitted query.
 */
package com.quasatro.joinmyin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SearchClearIcon(search: MutableState<String>, query: MutableState<String>) {
    if (search.value.isNotEmpty()) IconButton({ search.value = ""; query.value = "" }) {
        Icon(Icons.Outlined.Close, null)
    }
}
