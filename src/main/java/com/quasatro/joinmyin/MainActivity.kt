/*
 * Hosts the app's single activity and its top-level Compose shell. onCreate first records the
 * installed version in BuildConfigLite. It then builds one AppState around an Api and a Cart,
 * routes the launching intent and composes App. Later intents come in through onNewIntent and take
 * the same route. Share and view intents become tab switches and pushed screens on AppState, and
 * App renders whichever screen is on top of the stack. A background /config check may set
 * AppState.update, which brings up UpdateDialog to download and install a newer APK.
 */
package com.quasatro.joinmyin

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlin.text.Regex
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate before handleIntent runs, so routing the launching intent can already
     * use it.
     */
    private lateinit var state: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = packageManager.getPackageInfo(packageName, 0)
        BuildConfigLite.VERSION = info.versionName ?: "1.0.0"
        // On API 28 and later the long version code is narrowed to Int; older releases read the
        // legacy int field. The update dialog and the /config check compare server codes against
        // this value.
        BuildConfigLite.CODE = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode

        state = AppState(Api(this), Cart(this))
        // Runs after state exists and before setContent, so a launching share or deep link has
        // already chosen the first screen when App first composes.
        handleIntent(intent)

        setContent { JmTheme { App(state) } }
    }

    /**
     * Intents for the running activity keep the existing AppState and only navigate it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); handleIntent(intent)
    }

    // Share-target links and deep links back from Whish land here.
    private fun handleIntent(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val raw = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                // Keeps only the first http or https URL, up to the next whitespace, from shared
                // prose; text with no such URL is passed on whole as the link.
                val link = Regex("https?://\\S+").find(raw)?.value ?: raw
                state.switchTab(Screen.Home)
                state.go(Screen.NewRequest(link))
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return
                val code = uri.getQueryParameter("code") ?: return
                // The optional key is passed to the api together with the code before the detail
                // screen is pushed; without a key the screen opens with the code alone.
                uri.getQueryParameter("key")?.let { state.api.addGuest(code, it) }
                state.switchTab(Screen.Requests)
                state.go(Screen.Detail(code))
                // Only the exact value "1" sets the toast, which App's snackbar effect then shows
                // and clears.
                if (uri.getQueryParameter("paid") == "1") state.toast = "Checking your Whish payment…"
            }
        }
    }
}

@Composable
fun App(s: AppState) {
    val snack = remember { SnackbarHostState() }
    // Refresh on every return to foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is removed and re-added if the owner changes; each
    // ON_RESUME increments refreshTick on AppState.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) s.refreshTick++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    // Restarts whenever toast changes. showSnackbar suspends until the snackbar goes away, and
    // only then is toast cleared. Setting toast to null relaunches the effect, but let skips the
    // null. A new message arriving mid-display cancels the old coroutine and shows the new one.
    LaunchedEffect(s.toast) { s.toast?.let { snack.showSnackbar(it); s.toast = null } }
    LaunchedEffect(Unit) {
        // A failing profile fetch is swallowed, leaving me unchanged.
        if (s.api.loggedIn) runCatching { s.me = s.api.me() }
        // Silent update check; never blocks the app.
        runCatching {
            val j = s.api.obj("GET", "/config")
            val app = j.optJSONObject("app")
            // All three conditions must hold. For example, latest_code 12 against CODE 10 with a
            // non-blank url sets update; a missing latest_code reads as 0 and never triggers it.
            if (app != null && app.optInt("latest_code", 0) > BuildConfigLite.CODE && app.optString("url").isNotBlank())
                s.update = app
        }
    }
    // Back: leave sub-pages, but exit the app from a main tab.
    BackHandler(enabled = s.stack.size > 1) { s.back() }

    Scaffold(
        containerColor = C.paper,
        bottomBar = { if (s.stack.size == 1) BottomBar(s) },
        snackbarHost = { SnackbarHost(snack, snackbar = ComposableSingletonsMainActivityKt.snackbar) },
    ) { pad ->
        CompositionLocalProvider(LocalBack provides if (s.stack.size > 1) ({ s.back() }) else null) {
            AppContent(pad, s)
        }
    }
    // The dialog stays composed while update is non-null; clearing update removes it.
    s.update?.let { UpdateDialog(s, it) }
}

// ---- In-app updater: shows "a newer version is available" (forced when below min_code),
// downloads the APK, then prompts the system installer. ----
@Composable
private fun UpdateDialog(s: AppState, app: JSONObject) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val latest = app.optString("latest_name")
    val notes = app.optString("notes")
    // For example, min_code 9 with CODE 8 forces the update: the dialog cannot be dismissed and
    // has no Later button.
    val force = app.optInt("min_code", 0) > BuildConfigLite.CODE
    var progress by remember { mutableStateOf<Int?>(null) }      // null idle, -1 indeterminate, 0-100
    var apk by remember { mutableStateOf<java.io.File?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var needPermission by remember { mutableStateOf(false) }

    // When the user returns from the unknown-sources settings screen, try again.
    val lcOwner = LocalLifecycleOwner.current
    // Retries only if an APK has already been downloaded and permission was requested.
    // needPermission is cleared before installing, so a later resume does not open the installer
    // again.
    DisposableEffect(lcOwner.lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && needPermission && Updater.canInstall(ctx)) {
                val f = apk
                if (f != null) { needPermission = false; runCatching { Updater.install(ctx, f) }.onFailure { err = "Could not open the installer. Try again." } }
            }
        }
        lcOwner.lifecycle.addObserver(obs)
        onDispose { lcOwner.lifecycle.removeObserver(obs) }
    }

    fun tryInstall() {
        val f = apk ?: return
        // Without the permission this only sets needPermission, which switches the confirm button
        // to "Allow installs"; the resume observer completes the install.
        if (!Updater.canInstall(ctx)) { needPermission = true; return }   // one-time per-app authorization
        needPermission = false
        runCatching { Updater.install(ctx, f) }.onFailure { err = "Could not open the installer. Try again." }
    }
    fun download() {
        // Clears any earlier error and shows an indeterminate bar (-1) until the first progress
        // callback. On success the file is stored and installation starts at once. On failure the
        // exception message, or a generic one, is shown, and progress stays non-null.
        err = null; progress = -1
        scope.launch {
            runCatching {
                apk = Updater.download(ctx, app.optString("url"), app.optString("sha256"), app.optLong("bytes", 0)) { p -> progress = p }
                tryInstall()
            }.onFailure { err = it.message ?: "Download failed. Check your connection and try again." }
        }
    }

    // For example, progress 40 with no file and no error counts as downloading. Once an APK or an
    // error is set, downloading turns false, so dismissal and the Try again or Install buttons
    // return.
    val downloading = progress != null && apk == null && err == null

    // Outside taps and back are ignored while the update is forced or a download is running.
    AlertDialog(
        onDismissRequest = { if (!force && !downloading) s.update = null },
        shape = Shape2,
        containerColor = C.sheet,
        title = ComposableSingletonsMainActivityKt.updateTitle,
        text = {
            Column {
                // Notes are appended after a blank line only when they are non-blank.
                Text("JoinMyIn $latest is ready." + if (notes.isNotBlank()) "\n\n$notes" else "", style = T.body)
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    val pct = progress ?: 0
                    // Non-negative values draw a determinate bar; -1 draws an indeterminate one.
                    // The ?: 0 fallback is never reached here, because downloading already implies
                    // progress is non-null.
                    if (pct >= 0)
                        LinearProgressIndicator(progress = DownloadProgress(pct), modifier = Modifier.fillMaxWidth(), color = C.teal, trackColor = C.tealWash)
                    else
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = C.teal, trackColor = C.tealWash)
                    Spacer(Modifier.height(6.dp))
                    Text(if (pct >= 0) "Downloading… ${pct}%" else "Downloading…", style = T.small)
                }
                if (needPermission) {
                    Spacer(Modifier.height(12.dp))
                    Text("One time only: allow JoinMyIn to install updates, then come back.", style = T.small.copy(color = C.warn))
                }
                // err is a delegated state property, so it cannot be smart-cast and needs the
                // explicit non-null assertion.
                if (err != null) { Spacer(Modifier.height(12.dp)); Text(err!!, style = T.small.copy(color = C.bad)) }
            }
        },
        confirmButton = {
            when {
                // Branch order matters: the permission case must be checked before the plain
                // Install case, because both have a downloaded file.
                apk != null && needPermission -> Btn("Allow installs", onClick = {
                    ctx.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { data = Uri.parse("package:${ctx.packageName}"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                })
                apk != null                   -> Btn("Install", onClick = { tryInstall() })
                else                          -> Btn(if (err != null) "Try again" else "Update", onClick = { download() }, busy = downloading)
            }
        },
        dismissButton = { if (!force && !downloading) TextButton(onClick = DismissUpdateAction(s), content = ComposableSingletonsMainActivityKt.laterLabel) },
    )
}

@Composable
private fun BottomBar(s: AppState) {
    // Tab order is fixed, and the Agent tab is included only when isAgent is true.
    val items = buildList {
        add(Triple(Screen.Home, "Home", Icons.Outlined.Home))
        add(Triple(Screen.Requests, "My carts", Icons.Outlined.Inventory2))
        add(Triple(Screen.Market, "Market", Icons.Outlined.Storefront))
        if (s.isAgent) add(Triple(Screen.Agent, "Agent", Icons.Outlined.LocalShipping))
        add(Triple(Screen.Account, "Account", Icons.Outlined.Person))
    }
    NavigationBar(containerColor = C.sheet, tonalElevation = 0.dp) {
        items.forEach { (scr, label, icon) ->
            NavigationBarItem(
                selected = s.tab == scr, onClick = { s.switchTab(scr) },
                icon = { Icon(icon, null, modifier = Modifier.size(22.dp)) }, label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = C.ink, selectedTextColor = C.ink,
                    indicatorColor = C.tealWash, unselectedIconColor = C.muted, unselectedTextColor = C.muted),
            )
        }
    }
}

/**
 * Any failure, such as no app able to handle the URL, is swallowed, and nothing opens.
 */
fun openUrl(ctx: Context, url: String) { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

// Renders the screen on top of the stack; a new key gives each destination, and each sign-in
// or sign-out, fresh screen state.
@Composable
fun AppContent(pad: PaddingValues, s: AppState) {
    val c = s.current
    Box(Modifier.fillMaxSize().padding(pad)) {
        // For example, after sign-in me changes from null to non-null, so even the same Account
        // screen is rebuilt with fresh remembered state.
        key(c, s.me == null) {
            when (c) {
                Screen.Home -> HomeScreen(s)
                Screen.Requests -> RequestsScreen(s)
                Screen.Agents -> AgentsScreen(s)
                Screen.Account -> AccountScreen(s)
                Screen.Apply -> ApplyScreen(s)
                is Screen.NewRequest -> NewRequestScreen(s, c)
                is Screen.Detail -> DetailScreen(s, c.ref)
                Screen.Agent -> AgentScreen(s)
                is Screen.AgentDetail -> AgentDetailScreen(s, c.id)
                Screen.Market -> MarketScreen(s)
                is Screen.Product -> ProductScreen(s, c.id)
                Screen.Cart -> CartScreen(s)
                Screen.Checkout -> CheckoutScreen(s)
                Screen.Orders -> OrdersScreen(s)
                is Screen.Order -> OrderScreen(s, c.id, c.placed)
            }
        }
    }
}

// Inner layout of the app's snackbar (ComposableSingletonsMainActivityKt.snackbar).
@Composable
fun snackbarContent(data: SnackbarData) {
    Text(data.visuals.message, style = T.body.copy(color = Color.White))
}

// Opens the installer for the downloaded APK, or asks for the one-time install permission first.
internal fun tryInstall(ctx: Context, apk: MutableState<java.io.File?>, needPermission: MutableState<Boolean>, err: MutableState<String?>) {
    // Returns without effect when no file is downloaded, and reports results by writing to the
    // passed MutableState holders rather than returning them.
    val f = apk.value ?: return
    if (!Updater.canInstall(ctx)) { needPermission.value = true; return }
    needPermission.value = false
    runCatching { Updater.install(ctx, f) }.onFailure { err.value = "Could not open the installer. Try again." }
}
