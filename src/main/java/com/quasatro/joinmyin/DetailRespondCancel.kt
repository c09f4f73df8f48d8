/*
 * Callback that answers a flag on request ref by calling detailAct with the "respond_flag" action
 * and a JSON body whose response field is "cancel".
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class DetailRespondCancel(
        private val scope: CoroutineScope, private val busy: MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: Context, private val r: MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // This uses the same action name as DetailNewLink, and only the response field tells
            // the two apart. No new_cart_link field is sent here.
            detailAct(
                        scope,
                        busy,
                        state,
                        ref,
                        ctx,
                        r,
                        "respond_flag",
                        JSONObject().put("response", "cancel"))
        }

    }
