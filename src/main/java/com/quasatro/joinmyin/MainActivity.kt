package com.quasatro.joinmyin

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlin.text.Regex

class MainActivity : ComponentActivity() {

    private lateinit var state: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = packageManager.getPackageInfo(packageName, 0)
        BuildConfigLite.VERSION = info.versionName ?: "1.0.0"
        // longVersionCode only exists from API 28; toInt() keeps just its low 32 bits.
        BuildConfigLite.CODE = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode

        // State has to exist before handleIntent runs, because both branches read it.
        state = AppState(Api(this), Cart(this))
        handleIntent(intent)

        setContent { JmTheme { App(state) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); handleIntent(intent)
    }

    // Share-target links and deep links back from Whish land here.
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val raw = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                // If the shared text has no http(s) URL, the whole text is used as the link.
                val link = Regex("https?://\\S+").find(raw)?.value ?: raw
                state.switchTab(Screen.Home)
                state.go(Screen.NewRequest(link))
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return
                val code = uri.getQueryParameter("code") ?: return
                // The guest key is registered before the detail screen for this code is opened.
                uri.getQueryParameter("key")?.let { state.api.addGuest(code, it) }
                state.switchTab(Screen.Requests)
                state.go(Screen.Detail(code))
                // The toast is shown only when paid is exactly "1".
                if (uri.getQueryParameter("paid") == "1") state.setToast("Checking your Whish payment…")
            }
        }
    }
}
