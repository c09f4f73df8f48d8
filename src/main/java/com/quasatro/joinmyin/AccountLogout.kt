package com.quasatro.joinmyin

/**
 * Order: server logout, local api.logout, clear s.me, then the Home tab.
 */
suspend fun logoutAccount(s: AppState) {
    // A failed server logout is ignored; the local session is cleared anyway.
    runCatching { s.api.call("POST", "/auth/logout") }
    s.api.logout()
    s.me = null
    s.switchTab(Screen.Home)
}
