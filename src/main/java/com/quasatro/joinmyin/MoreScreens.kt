/*
 * Draws the account, sign-in and agent application screens and loads remote images for them.
 * NetImage first reads the shared LRU cache. On a miss it fetches on the IO dispatcher through
 * loadBitmap, which puts the decoded bitmap back into that same cache. The screens keep form
 * fields in remembered MutableState and launch suspend functions in a scope tied to the screen.
 * They pass those functions either the state holders or setter lambdas. The auth helpers report
 * ApiError messages through a callback and reset busy in finally. When s.api.loggedIn is false,
 * both AccountScreen and ApplyScreen end up showing the guest forms.
 */
package com.quasatro.joinmyin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Shared bitmap cache for NetImage.
internal val imageCache = ImageCache()

@Composable
fun NetImage(url: String, modifier: Modifier = Modifier) {
    // The state is keyed on url, so a new url starts fresh. Its starting value comes from the
    // cache, so a cached image shows in the very first frame with no placeholder.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(imageCache.get(url)) }
    LaunchedEffect(url) {
        // A cache hit or a blank url skips the fetch, and a blank url leaves only the background
        // box showing.
        if (bmp != null || url.isBlank()) return@LaunchedEffect
        // Network and decode run off the main thread. A failed load returns null and leaves bmp
        // null, and no retry happens until the url key changes.
        bmp = withContext(Dispatchers.IO) { loadBitmap(url) }
    }
    // The fixed background colour serves as the placeholder while loading and stays visible when
    // loading fails.
    Box(modifier = modifier.background(Color(0xFFDFE5EE))) {
        bmp?.let {
            // Crop fills the whole box and trims the overflow, so images of any aspect ratio never
            // leave bars.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// ----- Account -----
//
// Guests see the sign-in forms; signed-in users see their agent status and details.
@Composable
fun AccountScreen(s: AppState) {
    val scope = rememberCoroutineScope()
    // Guests get AuthForms and return before any of the fields below are remembered.
    if (!s.api.loggedIn) {
        AuthForms(s); return
    }
    val me = s.me
    // remember has no key, so it captures me only at first composition. If me was null then, the
    // fields start empty and the effect below fills them.
    val nameState = remember { mutableStateOf(me?.optString("name") ?: "") }; var name by nameState
    val phoneState = remember { mutableStateOf(me?.optString("phone") ?: "") }; var phone by phoneState
    val cityState = remember { mutableStateOf(me?.optString("city") ?: "") }; var city by cityState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    // The effect is keyed on me, so each new profile object overwrites unsaved edits in all three
    // fields with the server values. optString yields empty text for missing keys.
    LaunchedEffect(me) { if (me != null) { name = me.optString("name"); phone = me.optString("phone"); city = me.optString("city") } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // substringBefore keeps only the text before the first space, and returns the whole name
        // if there is no space. A null me gives just "Hi ".
        PageHead("Hi ${me?.optString("name")?.substringBefore(' ') ?: ""}", lead = me?.optString("email"))
        Column(Modifier.padding(20.dp)) {
            // agent status card
            val agent = me?.optJSONObject("agent")
            // status is null when there is no agent object, which sends the card to its else
            // branch.
            val status = agent?.optString("status")
            SheetBox {
                Text("AGENT", style = T.label); Spacer(Modifier.height(6.dp))
                // "pending" and "inactive" share the review message. Null or any other value,
                // including unknown statuses, offers the application button.
                when (status) {
                    "active" -> { Text("You are an agent.", style = T.body); Spacer(Modifier.height(10.dp)); Btn("Open agent panel", onClick = AccountSwitchToAgent(s)) }
                    "pending", "inactive" -> { Text("Your agent application is being reviewed. We will call you.", style = T.body) }
                    else -> {
                        Text("Pool Shein carts in your area and get paid safely through JoinMyIn.", style = T.body)
                        Spacer(Modifier.height(10.dp))
                        Btn("Become an agent", kind = BtnKind.Line, onClick = AccountGoToApply(s))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SheetBox {
                Text("Your details", style = T.label); Spacer(Modifier.height(10.dp))
                Field("Name", name, AccountNameChange(nameState))
                Field("Phone", phone, AccountPhoneChange(phoneState), keyboard = KeyboardType.Phone)
                Field("Area", city, AccountCityChange(cityState))
                // The state holders themselves are passed, not their values, so the handler reads
                // the text current at click time and can flip busy.
                Btn("Save", kind = BtnKind.Line, busy = busy, onClick = AccountSaveClick(scope, busyState, s, nameState, phoneState, cityState))
            }
            Spacer(Modifier.height(16.dp))
            // The context is read here during composition, because composition locals cannot be
            // read inside the click lambda.
            val ctx = LocalContext.current
            Btn("Market orders", Modifier.fillMaxWidth(), kind = BtnKind.Line) { s.go(Screen.Orders) }
            Spacer(Modifier.height(10.dp))
            Btn("Contact support", Modifier.fillMaxWidth(), kind = BtnKind.Line) { openUrl(ctx, "mailto:support@helpdesk.example") }
            Spacer(Modifier.height(10.dp))
            // Sign-out runs in the screen's scope, so it is cancelled if this screen leaves
            // composition first.
            Btn("Sign out", Modifier.fillMaxWidth(), kind = BtnKind.Danger) { scope.launch { logoutAccount(s) } }
            Spacer(Modifier.height(16.dp))
            Text("JoinMyIn ${BuildConfigLite.VERSION} · by Redwood Apps", style = T.small)
        }
    }
}

@Composable
private fun AuthForms(s: AppState) {
    val scope = rememberCoroutineScope()
    // The tab index matches the position of its label in the list below.
    var tab by remember { mutableIntStateOf(0) } // 0 sign in, 1 create
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Each tab keeps its own fields, so switching tabs keeps what was typed. The sign-in email and
    // the new-account email are separate values.
    var login by remember { mutableStateOf("") }; var pass by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }; var phone by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }; var email by remember { mutableStateOf("") }; var npass by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead(if (tab == 0) "Sign in" else "Create account", lead = "Keep all your Shein carts, payments and market orders in one place.")
        Column(Modifier.padding(20.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp).background(C.tealWash, Shape2).padding(5.dp)) {
                // Tapping either tab also clears any error left over from the other form.
                listOf("Sign in", "Create account").forEachIndexed { i, label ->
                    Text(label, modifier = Modifier
                        .background(if (tab == i) C.sheet else Color.Transparent, ShapeSm)
                        .clickable { tab = i; err = null }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                        style = T.body.copy(fontWeight = FontWeight.ExtraBold, color = if (tab == i) C.ink else C.ink2))
                }
            }
            ErrorBox(err)
            if (tab == 0) {
                Field("Email", login, { login = it }, keyboard = KeyboardType.Email)
                Field("Password", pass, { pass = it }, password = true)
                // busy is raised and the error cleared before launching. signIn lowers busy in its
                // finally, whether the call succeeds or fails.
                Btn("Sign in", Modifier.fillMaxWidth(), busy = busy) { busy = true; err = null
                    scope.launch { signIn(s, login, pass, { err = it }, { busy = it }) } }
                Spacer(Modifier.height(12.dp))
                // The only check is for an '@': "name" is rejected here, while "a@b" is sent to
                // the server.
                TextButton(onClick = { if (!login.contains("@")) err = "Type your email above first, then tap Forgot password."
                    else scope.launch { forgotPassword(s, login) { err = it } } }) {
                    Text("Forgot password?", style = T.body.copy(color = C.cobalt, fontWeight = FontWeight.ExtraBold))
                }
            } else {
                Field("Full name", name, { name = it })
                Field("Phone (WhatsApp)", phone, { phone = it }, keyboard = KeyboardType.Phone, placeholder = "+961 70 123 456")
                Field("Area", city, { city = it }, placeholder = "Achrafieh, Beirut")
                Field("Email", email, { email = it }, keyboard = KeyboardType.Email)
                Field("Password", npass, { npass = it }, password = true, help = "At least 8 characters.")
                Btn("Create account", Modifier.fillMaxWidth(), busy = busy) { busy = true; err = null
                    // Like signIn, this reports back through lambdas that write into this
                    // composable's remembered state.
                    scope.launch { createAccount(s, name, phone, city, email, npass, { err = it }, { busy = it }) } }
            }
        }
    }
}

// ----- Agent application -----
@Composable
fun ApplyScreen(s: AppState) {
    val scope = rememberCoroutineScope()
    // Guests are sent to AccountScreen, which in turn shows the sign-in forms.
    if (!s.api.loggedIn) { AccountScreen(s); return }
    val me = s.me
    val nameState = remember { mutableStateOf(me?.optString("name") ?: "") }; var name by nameState
    val phoneState = remember { mutableStateOf(me?.optString("phone") ?: "") }; var phone by phoneState
    val cityState = remember { mutableStateOf(me?.optString("city") ?: "") }; var city by cityState
    // Unlike AccountScreen, there is no effect refreshing these fields from me, so they keep the
    // values from first composition. bio always starts empty.
    val bioState = remember { mutableStateOf("") }; var bio by bioState
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val doneState = remember { mutableStateOf(false) }; val done by doneState

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHead("Become an agent", lead = "Pool Shein carts in your area. Buyers pay JoinMyIn first, you get paid when they confirm.")
        Column(Modifier.padding(20.dp)) {
            // done is set by submitApply, and the confirmation then replaces
            // the form for the rest of this composition.
            if (done) {
                Empty("Application received", "We review applications within 48 hours and call you before opening your panel.")
            } else {
                ErrorBox(err)
                Field("Name buyers will see", name, { name = it })
                Field("Phone (WhatsApp)", phone, { phone = it }, keyboard = KeyboardType.Phone)
                Field("City or area you cover", city, { city = it })
                Field("About you", bio, { bio = it }, placeholder = "How long you have been ordering from Shein, pickup or delivery", lines = 3)
                Btn("Send application", Modifier.fillMaxWidth(), busy = busy) {
                    busy = true; err = null
                    // submitApply sets done, err and busy. busy is set first to block a second tap.
                    scope.launch { submitApply(s, nameState, phoneState, cityState, bioState, doneState, errState, busyState) }
                }
            }
        }
    }
}

// Memory cache of decoded images, sized in kilobytes (an eighth of the app's heap).
class ImageCache {
    /**
     * maxMemory is in bytes, so dividing by 1024 and then by 8 gives an eighth of the heap in KB.
     * For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // Sizes are counted in KB to match the budget, using integer division. A 100x100 ARGB_8888
        // bitmap is 40000 bytes, which counts as 39, and anything under 1024 bytes counts as 0.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * A hit marks the entry as recently used, so it survives eviction longer.
     */
    fun get(url: String): Bitmap? = cache.get(url)
    /**
     * Putting a url that is already cached replaces its bitmap. Going over the budget evicts the
     * least recently used entries.
     */
    fun put(url: String, bmp: Bitmap) { cache.put(url, bmp) }
}

// Fetches and decodes an image and keeps it in imageCache; null when it cannot be had.
fun loadBitmap(url: String): Bitmap? = runCatching {
    // A malformed url, or a connection that is not HTTP(S), throws here. runCatching turns that
    // into null.
    val conn = URL(url).openConnection() as HttpURLConnection
    // Timeouts are in milliseconds: 15 s to connect, 30 s per read. The call blocks, so it must
    // run off the main thread.
    conn.connectTimeout = 15000; conn.readTimeout = 30000
    // An HTTP error status makes inputStream throw, and undecodable data makes decodeStream return
    // null. Either way nothing is cached. finally disconnects on success and on failure.
    try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
}.getOrNull()?.also { imageCache.put(url, it) }

// ----- Sign in, create account, forgot password (AuthForms) -----
suspend fun signIn(s: AppState, login: String, pass: String, setErr: (String?) -> Unit, setBusy: (Boolean) -> Unit) {
    // The login is trimmed but the password is not. Only ApiError is caught, so any other
    // exception escapes the coroutine, although busy is still lowered first.
    try { s.me = s.api.login(login.trim(), pass) } catch (e: ApiError) { setErr(e.message) } finally { setBusy(false) }
}

/**
 * On success the new profile replaces s.me. The error is left as the caller cleared it.
 */
suspend fun createAccount(s: AppState, name: String, phone: String, city: String, email: String, pass: String,
                          setErr: (String?) -> Unit, setBusy: (Boolean) -> Unit) {
    try {
        // Every field except the password is trimmed before being sent.
        s.me = s.api.register(JSONObject().put("name", name.trim()).put("phone", phone.trim()).put("city", city.trim())
            .put("email", email.trim()).put("password", pass))
    } catch (e: ApiError) { setErr(e.message) } finally { setBusy(false) }
}

/**
 * There is no busy flag, so the button stays usable while the request is in flight.
 */
suspend fun forgotPassword(s: AppState, login: String, setErr: (String?) -> Unit) {
    try {
        // The response body is ignored. The same neutral toast follows any successful call,
        // whether or not the email has an account.
        s.api.obj("POST", "/auth/forgot", JSONObject().put("login", login.trim()))
        s.toast = "If that email has an account, a reset link is on its way."
    } catch (e: ApiError) { setErr(e.message) }
}

// Readers and writers for the state held by the account and agent application forms.
fun accountName(state: MutableState<String>): String { return state.value }
fun accountPhone(state: MutableState<String>): String { return state.value }
fun accountCity(state: MutableState<String>): String { return state.value }
/**
 * The writers assign state.value, which recomposes any composable reading that state, even when
 * the call comes from a coroutine.
 */
fun setAccountName(state: MutableState<String>, v: String) { state.value = v }
fun setAccountPhone(state: MutableState<String>, v: String) { state.value = v }
fun setAccountCity(state: MutableState<String>, v: String) { state.value = v }
fun setAccountBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun applyName(state: MutableState<String>): String { return state.value }
fun applyPhone(state: MutableState<String>): String { return state.value }
fun applyCity(state: MutableState<String>): String { return state.value }
fun applyBio(state: MutableState<String>): String { return state.value }
/**
 * done, err and busy are separate holders, so each can be set on its own from a coroutine without
 * touching the form fields.
 */
fun setApplyDone(state: MutableState<Boolean>, v: Boolean) { state.value = v }
fun setApplyErr(state: MutableState<String?>, v: String?) { state.value = v }
fun setApplyBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
