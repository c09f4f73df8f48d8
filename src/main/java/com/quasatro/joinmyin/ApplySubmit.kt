/*
 * Sends the agent application form as JSON to /agents/apply, then marks it done and tries to
 * reload the current user. An ApiError message goes into the error state. Busy is only cleared
 * here, never set.
 */
package com.quasatro.joinmyin

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitApply(
    s: AppState,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    cityState: MutableState<String>,
    bioState: MutableState<String>,
    doneState: MutableState<Boolean>,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        try {
            val body =
                JSONObject()
                    .put("display_name", applyName(nameState))
                    .put("phone", applyPhone(phoneState))
                    .put("city", applyCity(cityState))
                    .put("bio", applyBio(bioState))
            // The response is discarded. An ApiError here skips setting done and the profile
            // refresh.
            s.api.obj("POST", "/agents/apply", body)
            setApplyDone(doneState, true)
            // Profile refresh is best effort; its failure does not undo the application.
            runCatching { s.me = s.api.me() }
        } catch (e: ApiError) {
            setApplyErr(errState, e.message)
        }
    } finally {
        // This also runs on errors other than ApiError, which still propagate to the caller.
        setApplyBusy(busyState, false)
    }
}
