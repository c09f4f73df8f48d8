/*
 * Handles the app's HTTP traffic to a site's JSON endpoints and keeps the login session and guest
 * ticket keys in shared preferences. Every JSON call goes through call, which adds the stored
 * token, reads the reply as an object, an array or nothing, and turns failures into ApiError. The
 * login and register calls save the session that later calls send. The request and action calls
 * add a stored guest key when one exists for the ticket code. Products uses a separate store
 * endpoint with no auth headers.
 */
package com.quasatro.joinmyin

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's network layer, plus the session and guest-key store kept in the
 * "jm" shared preferences.
 */
class Api(ctx: Context) {

    /**
     * One preferences file holds four entries: token, uid, user and guest.
     */
    private val prefs = ctx.getSharedPreferences("jm", Context.MODE_PRIVATE)

    companion object {
        // The joinmyin.site system property points the app at another site (tests, the start command).
        val SITE: String get() = System.getProperty("joinmyin.site") ?: "https://site.example"
        // This is a getter, so it is rebuilt on each access and a later change to the system
        // property applies to the next call.
        val BASE: String get() = "$SITE/wp-json/joinmyin/v1"
    }

    // ---- Session ----
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    /**
     * Reads 0 when no session is stored.
     */
    var userId: Int
        get() = prefs.getInt("uid", 0)
        set(v) { prefs.edit().putInt("uid", v).apply() }

    var cachedUser: String?
        get() = prefs.getString("user", null)
        set(v) { prefs.edit().putString("user", v).apply() }

    /**
     * A stored empty string counts as logged out, the same as no token.
     */
    val loggedIn get() = !token.isNullOrEmpty()

    // ---- Guest-ticket key store (code -> key) ----
    fun guestRequests(): List<Pair<String, String>> {
        // Stored as a JSON array of code and key objects; with no entry the default "[]" gives an
        // empty list.
        val a = JSONArray(prefs.getString("guest", "[]"))
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Pair(o.getString("code"), o.getString("key"))
        }
    }

    fun addGuest(code: String, key: String) {
        // Any entry with the same code is dropped first, so codes stay unique and the newest one
        // moves to the end, e.g. [A,B] plus B gives [A,B'].
        val list = guestRequests().filterNot { it.first == code } + Pair(code, key)
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("code", it.first).put("key", it.second)) }
        prefs.edit().putString("guest", a.toString()).apply()
    }

    /**
     * Returns null when no key is stored for the code.
     */
    fun keyFor(code: String) = guestRequests().find { it.first == code }?.second

    fun logout() {
        // Guest keys are kept, so guest tickets stay reachable after logout.
        prefs.edit().remove("token").remove("uid").remove("user").apply()
    }

    // ---- Transport ----
    /** Raw call. Returns JSONObject | JSONArray | null. Throws ApiError with the server's
     *  user-facing message. A 401 on any path except /auth/login clears the session. */
    suspend fun call(method: String, path: String, body: JSONObject? = null,
                     query: Map<String, String> = emptyMap()): Any? {
        return withContext(Dispatchers.IO) {
            // Only values are URL-encoded, keys go in as given, e.g. key "a b" gives "?key=a+b".
            val qs = if (query.isEmpty()) "" else
                "?" + query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            val url = URL(BASE + path + qs)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "JoinMyIn-Android/" + BuildConfigLite.VERSION)
                // Both headers are sent only when a token exists; the user id comes from the same
                // stored session.
                token?.let {
                    setRequestProperty("Authorization", "Bearer $it")
                    setRequestProperty("X-JM-User", userId.toString())
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                // Writing the body opens the output stream (and the connection), so this has to come
                // after every header is set, and inside the try so that a failure is an ApiError.
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // The error stream can be null, and the empty text then parses to null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // A body that starts with neither brace nor bracket, such as an empty 204 reply,
                // gives null.
                val parsed: Any? = when {
                    text.trim().startsWith("{") -> JSONObject(text.trim())
                    text.trim().startsWith("[") -> JSONArray(text.trim())
                    else -> null
                }
                if (code !in 200..299) {
                    val err = parsed as? JSONObject
                    // A 401 from the login path leaves any saved session as it is.
                    if (code == 401 && path != "/auth/login") logout()
                    // The server's message is used only if it is not blank; otherwise the HTTP
                    // code is put in a fallback text, and the error code is empty if the body has
                    // none.
                    throw ApiError(
                        err?.optString("message")?.takeIf { it.isNotBlank() }
                            ?: "Something went wrong (HTTP $code). Please try again.",
                        code, err?.optString("code") ?: ""
                    )
                }
                parsed
            } catch (e: ApiError) {
                throw e
            } catch (e: Exception) {
                throw ApiError("No connection. Check your internet and try again.")
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Requires a JSON object reply; the cast runs outside call's try, so another shape does not
     * become an ApiError.
     */
    suspend fun obj(method: String, path: String, body: JSONObject? = null,
                    query: Map<String, String> = emptyMap()): JSONObject =
        call(method, path, body, query) as JSONObject

    suspend fun arr(path: String): JSONArray = call("GET", path) as JSONArray

    // ---- Auth ----
    suspend fun login(login: String, password: String): JSONObject {
        val r = obj("POST", "/auth/login",
            JSONObject().put("login", login).put("password", password))
        // The session is stored before returning, so later calls already carry the token.
        saveSession(r)
        return r.getJSONObject("user")
    }

    suspend fun register(fields: JSONObject): JSONObject {
        val r = obj("POST", "/auth/register", fields)
        saveSession(r)
        return r.getJSONObject("user")
    }

    private fun saveSession(r: JSONObject) {
        // A reply without the token or user fields throws JSONException here, after call has
        // finished.
        token = r.getString("token")
        val user = r.getJSONObject("user")
        userId = user.getInt("id")
        cachedUser = user.toString()
    }

    suspend fun me(): JSONObject {
        val r = obj("GET", "/me")
        // Updates the cached user to the server's current copy.
        cachedUser = r.toString()
        return r
    }

    // ---- Requests ----
    /** Scoped fetch of a single request — key auto-attached for guest tickets. */
    suspend fun request(ref: String): Request {
        // The key is looked up by ticket reference; with no stored key the request goes without a
        // query.
        val key = keyFor(ref)
        val q = if (key != null) mapOf("key" to key) else emptyMap()
        return Request(obj("GET", "/requests/$ref", null, q))
    }

    /** Scoped action POST — key auto-attached; returns the refreshed Request or
     *  a payment URL string. */
    suspend fun action(ref: String, action: String,
                       body: JSONObject = JSONObject()): Any {
        val key = keyFor(ref)
        val q = if (key != null) mapOf("key" to key) else emptyMap()
        val r = obj("POST", "/requests/$ref/$action", body, q)
        // If the reply has pay_url, the payment URL string is returned instead of a Request.
        return if (r.has("pay_url")) r.getString("pay_url") else Request(r)
    }

    // ---- WooCommerce market ----
    suspend fun products(): JSONArray = withContext(Dispatchers.IO) {
        // Built from SITE instead of BASE and sent without the token headers.
        val url = URL("$SITE/wp-json/wc/store/v1/products?per_page=40&orderby=popularity")
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
        }.let { conn ->
            try {
                // Only status 200 is accepted; any other status gives the market-unavailable
                // message.
                if (conn.responseCode != 200) throw ApiError("Market is unavailable right now.")
                JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            } catch (e: ApiError) {
                throw e
            } catch (e: Exception) {
                throw ApiError("No connection. Check your internet and try again.")
            } finally {
                conn.disconnect()
            }
        }
    }

}
