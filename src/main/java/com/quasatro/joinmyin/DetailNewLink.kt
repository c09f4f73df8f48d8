package com.quasatro.joinmyin

class DetailNewLink(
        private val askLink: androidx.compose.runtime.MutableState<Boolean>, private val nl: androidx.compose.runtime.MutableState<String>, private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // Closes the link prompt first, so it is hidden whatever detailAct then does.
            setAskLink(askLink, false)
            // The typed link is trimmed here; an empty entry is still sent, as an empty string.
            detailAct(
                        scope,
                        busy,
                        state,
                        ref,
                        ctx,
                        r,
                        "respond_flag",
                        org.json.JSONObject()
                            .put("response", "new_link")
                            .put("new_cart_link", readNewLink(nl).trim()))
        }

    }
