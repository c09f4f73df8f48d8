/*
 * A callable that clears the update field on AppState, for use as a click handler.
 */
package com.quasatro.joinmyin

internal class DismissUpdateAction(
    private val s: AppState,
) : () -> Unit {
    override fun invoke() {
        s.update = null
    }
}
