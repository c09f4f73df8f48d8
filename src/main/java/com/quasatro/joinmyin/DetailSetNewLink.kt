/*
 * Text-change callback that stores each new string into nl through writeNewLink, unmodified.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class DetailSetNewLink(
        private val nl: MutableState<String>
    ) : (String) -> Unit {

        override fun invoke(text: String) {
            writeNewLink(nl, text)
        }

    }
