/*
 * File-private callback that stores its bound id as the selected category.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableIntState

private class SelectCategoryAction(private val id: Int, private val cat: MutableIntState) : () -> Unit {
    override fun invoke() {
        cat.intValue = id
    }
}
