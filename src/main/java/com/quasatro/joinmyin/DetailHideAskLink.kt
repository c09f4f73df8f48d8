/*
 * Callback that sets the askLink state to false through setAskLink.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState

class DetailHideAskLink(
        private val askLink: MutableState<Boolean>
    ) : () -> Unit {

        override fun invoke() {
            setAskLink(askLink, false)
        }

    }
