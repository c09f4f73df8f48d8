/*
 * Starts an update download. It clears err and sets progress to 0 first, so the progress shows
 * before any bytes arrive. In the given scope it passes the app object's url, sha256 and byte
 * count to Updater.download and feeds each progress value into progress. The finished file goes
 * into apk before tryInstall runs. An ApiError goes to err and sets progress back to null.
 */
package com.quasatro.joinmyin

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DownloadUpdateAction(
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
    private val progress: MutableState<Int?>,
    private val ctx: Context,
    private val app: JSONObject,
    private val apk: MutableState<File?>,
    private val needPermission: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        err.value = null
        progress.value = 0
        scope.launch {
        try {
            val f = Updater.download(ctx, app.optString("url"), app.optString("sha256"), app.optLong("bytes", 0)) {
                progress.value = it
            }
            apk.value = f
            tryInstall(ctx, apk, needPermission, err)
        } catch (e: ApiError) {
            err.value = e.message
            progress.value = null
        }
    }
    }
}
