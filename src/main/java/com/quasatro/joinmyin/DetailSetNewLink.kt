package com.quasatro.joinmyin

class DetailSetNewLink(
        private val nl: androidx.compose.runtime.MutableState<String>
    ) : (String) -> Unit {

        override fun invoke(p1: String) {
            // Stores the raw text; only DetailNewLink trims it when sending.
            writeNewLink(nl, p1)
        }

    }
