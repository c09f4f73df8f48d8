/*
 * Text-change callback that stores the input upper-cased, so typing "ab12" saves "AB12" into code.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class HomeUpperCase(private val code: MutableState<String>) :
        (String) -> Unit {

        override fun invoke(text: String) {
            writeCode(code, text.uppercase())
        }

    }
