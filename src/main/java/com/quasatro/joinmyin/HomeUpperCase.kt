package com.quasatro.joinmyin

class HomeUpperCase(private val code: androidx.compose.runtime.MutableState<String>) :
        (String) -> Unit {

        override fun invoke(p1: String) {
            // Upper-cases every edit, so "ab12" is stored as "AB12".
            writeCode(code, p1.uppercase())
        }

    }
