/*
 * Text-change callback that hands each new string to setBoxTitle with title.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class TitleChangeAction(
    private val title: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String): Unit = setBoxTitle(title, text)
}
