/*
 * No-argument callback that passes false for newBox to setNewBox.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class CloseNewBoxAction(
    private val newBox: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit = setNewBox(newBox, false)
}
