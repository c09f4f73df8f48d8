/*
 * Callback that sends a "respond_flag" action whose JSON body answers with "new_link" and the
 * replacement cart link read from nl. It first closes the ask-link state, then hands the scope,
 * busy state, context and request holder to detailAct.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class DetailNewLink(
        private val askLink: MutableState<Boolean>, private val nl: MutableState<String>, private val scope: CoroutineScope, private val busy: MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: Context, private val r: MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // askLink is cleared before detailAct is called, so it is already false even if that
            // call throws.
            setAskLink(askLink, false)
            // The link text is trimmed, so " abc " is sent as "abc", and an empty field is sent as
            // an empty string.
            detailAct(
                        scope,
                        busy,
                        state,
                        ref,
                        ctx,
                        r,
                        "respond_flag",
                        JSONObject()
                            .put("response", "new_link")
                            .put("new_cart_link", readNewLink(nl).trim()))
        }

    }
