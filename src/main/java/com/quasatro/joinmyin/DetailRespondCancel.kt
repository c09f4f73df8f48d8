package com.quasatro.joinmyin

class DetailRespondCancel(
        private val scope: kotlinx.coroutines.CoroutineScope, private val busy: androidx.compose.runtime.MutableState<String?>, private val state: AppState, private val ref: String, private val ctx: android.content.Context, private val r: androidx.compose.runtime.MutableState<Request?>
    ) : () -> Unit {

        override fun invoke() {
            // Answers the flagged request with response "cancel"; the same "respond_flag" action
            // as DetailNewLink, which sends "new_link" plus a link.
            detailAct(
                        scope,
                        busy,
                        state,
                        ref,
                        ctx,
                        r,
                        "respond_flag",
                        org.json.JSONObject().put("response", "cancel"))
        }

    }
