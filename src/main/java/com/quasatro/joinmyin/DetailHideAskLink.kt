package com.quasatro.joinmyin

class DetailHideAskLink(
        private val askLink: androidx.compose.runtime.MutableState<Boolean>
    ) : () -> Unit {

        override fun invoke() {
            // Dismisses the link prompt without sending; the text in nl is kept.
            setAskLink(askLink, false)
        }

    }
