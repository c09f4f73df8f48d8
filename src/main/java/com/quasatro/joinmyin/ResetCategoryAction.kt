/*
 * File-private callback that sets the selected category state back to zero.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState

private class ResetCategoryAction(private val cat: MutableIntState) : () -> Unit {
    override fun invoke() {
        cat.intValue = 0
    }
}
