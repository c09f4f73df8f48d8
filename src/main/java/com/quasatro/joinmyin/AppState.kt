/*
 * Keeps app-wide Compose state: a back stack of screens that drives navigation, the selected tab,
 * the parsed user, a toast, a refresh counter and update data.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONObject

// Root-level navigation state (plain Compose — no navigation library).
class AppState(val api: Api, val cart: Cart) {
    val stack = mutableStateListOf<Screen>(Screen.Home)
    var tab by mutableStateOf<Screen>(Screen.Home)
    /**
     * Starts from the cached user string, and is null if there is none or if it fails to parse as
     * JSON.
     */
    var me by mutableStateOf<JSONObject?>(api.cachedUser?.let { runCatching { JSONObject(it) }.getOrNull() })
    var toast by mutableStateOf<String?>(null)
    var refreshTick by mutableIntStateOf(0)
    var update by mutableStateOf<JSONObject?>(null)

    val current: Screen get() = stack.last()
    fun go(s: Screen) { stack.add(s) }
    /**
     * Never pops the root entry, so the stack is never empty and current stays valid; returns
     * false at the root.
     */
    fun back(): Boolean { if (stack.size > 1) { stack.removeAt(stack.lastIndex); return true }; return false }
    fun switchTab(s: Screen) { tab = s; stack.clear(); stack.add(s) }
    fun replace(s: Screen) { stack.removeAt(stack.lastIndex); stack.add(s) } // swap current screen in place
    val isAgent get() = me?.optJSONObject("agent")?.optString("status") == "active"
}
