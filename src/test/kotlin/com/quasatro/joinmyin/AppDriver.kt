/*
 * Lets a test use MainActivity through its UI, backed by a StubServer started in the constructor.
 * launch sets a system property to the stub's site, then starts the activity. The click, type and
 * wait helpers then find Compose semantics nodes by text and wait for idle after each action. A
 * test can also set state without the UI: signedIn writes a session into shared preferences, and
 * post calls the stub over HTTP. screen() reads the app's current Screen by reflection. close()
 * ends the scenario and the stub.
 */
package com.quasatro.joinmyin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quasatro.joinmyin.stubs.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import kotlin.math.abs

/** Drives MainActivity as a user would, against an in-process StubServer. */
class AppDriver(val compose: ComposeTestRule, val stub: StubServer = StubServer().start()) {
    /**
     * Set only by launch. back, screen, screenshot and scenario-based checks need launch first,
     * and close tolerates it never being set.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
    val ctx: android.content.Context get() = ApplicationProvider.getApplicationContext()

    fun launch(intent: Intent? = null): AppDriver {
        // Set before the activity is created inside ActivityScenario.launch, so anything that
        // reads this property at startup sees the stub.
        System.setProperty("joinmyin.site", stub.site)
        scenario = ActivityScenario.launch(intent ?: Intent(ctx, MainActivity::class.java))
        return this
    }

    /** A plain POST to the stand-in, as the app (or the agent's app, with a token) sends it; the answer or the error. */
    fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        // Sends to the stub's base address plus the path, with no retries and no timeout set.
        val c = URL(stub.base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any status of 300 or more reads the error stream instead, so a refusal is returned as
        // JSON rather than thrown. A body that is not JSON throws JSONException.
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** The system back button. */
    fun back(): AppDriver {
        // Goes through the dispatcher, as the system back button does, so the app's own back
        // handling runs.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        return this
    }

    /** The screen on top of the app's stack. */
    fun screen(): Screen {
        compose.waitForIdle()
        var s: Screen? = null
        // Reads MainActivity's private field "state" by reflection and casts it to AppState.
        // Renaming that field or changing its type breaks every screen() check.
        scenario.onActivity { a -> s = (MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(a) as AppState).current }
        return s!!
    }

    /** Signs in through the stub without the UI, as a stored session would. */
    fun signedIn(email: String): AppDriver {
        val s = stub.signIn(email)
        // Writes the token, the user id and the user JSON to the "jm" preferences. commit() writes
        // synchronously, so the session is stored before a later launch reads it.
        ctx.getSharedPreferences("jm", 0).edit().putString("token", s.getString("token"))
            .putInt("uid", s.getJSONObject("user").getInt("id")).putString("user", s.getJSONObject("user").toString()).commit()
        return this
    }

    /**
     * Substring match on the unmerged tree finds text inside merged containers such as buttons.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)

    fun has(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, timeout: Long = 15_000): AppDriver {
        // On timeout it rethrows with every text on screen, so a failed wait shows what was there
        // instead.
        try { compose.waitUntil(timeout) { has(text) } } catch (e: Throwable) { throw AssertionError("No \"$text\" on: ${screenTexts()}", e) }
        return this
    }

    fun waitGone(text: String, timeout: Long = 15_000): AppDriver {
        // Unlike waitText, a timeout here surfaces as the Compose rule's own exception, without
        // the screen texts.
        compose.waitUntil(timeout) { !has(text) }
        return this
    }

    fun node(text: String, index: Int = 0): SemanticsNodeInteraction {
        waitText(text)
        val exact = compose.onAllNodes(hasText(text))
        // An exact match on the merged tree wins. The substring search is used only when there are
        // not index+1 exact matches; for example, click("+", 1) takes the second node whose text
        // is exactly "+".
        return if (exact.fetchSemanticsNodes().size > index) exact[index] else compose.onAllNodes(hasText(text, substring = true))[index]
    }

    fun click(text: String, index: Int = 0): AppDriver {
        val n = node(text, index)
        // Scrolling fails for nodes outside a scrollable container; that failure is ignored and
        // the click goes ahead.
        runCatching { n.performScrollTo() }
        n.performClick()
        compose.waitForIdle()
        return this
    }

    /** The text field right below the label (a Field) or holding the placeholder. */
    fun field(label: String): SemanticsNodeInteraction {
        val fields = compose.onAllNodes(hasSetTextAction())
        val all = fields.fetchSemanticsNodes()
        // Looks first for a field whose own texts, a label or the current value, contain the
        // label.
        val own = all.indexOfFirst { n -> texts(n).any { it.contains(label) } }
        if (own >= 0) return fields[own]
        // positionInRoot is not clipped by the scroll viewport, unlike boundsInRoot.
        val l = node(label).fetchSemanticsNode().let { it.positionInRoot.copy(y = it.positionInRoot.y + it.size.height) }
        // Otherwise it takes fields whose top is at or below the label's bottom, with 1 px of
        // slack. It picks the highest of them, and ties go to the one nearest the label
        // horizontally. minWith throws when no field lies below.
        val i = all.indices.filter { all[it].positionInRoot.y >= l.y - 1 }
            .minWith(compareBy({ all[it].positionInRoot.y }, { abs(all[it].positionInRoot.x - l.x) }))
        return fields[i]
    }

    fun type(label: String, value: String): AppDriver {
        val f = field(label)
        runCatching { f.performScrollTo() }
        f.performTextReplacement(value)
        compose.waitForIdle()
        return this
    }

    /**
     * Combines a node's Text list with its EditableText, so text fields report their typed value
     * as well.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .map { it.text }

    /** Every text on the screen, top to bottom. */
    fun screenTexts(): List<String> {
        val out = mutableListOf<String>()
        // Walks depth first from each root, so the list follows tree order.
        fun walk(n: SemanticsNode) { out += texts(n); n.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    fun screenshot(file: File): File {
        compose.waitForIdle()
        var bmp: Bitmap? = null
        scenario.onActivity { a ->
            val v = a.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        file.parentFile?.mkdirs()
        // Fails with a NullPointerException if the onActivity block did not run; the PNG is
        // written at quality 100.
        file.outputStream().use { bmp!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Closing the scenario may throw when launch never ran; that is ignored so the stub is always
     * closed.
     */
    fun close() { runCatching { scenario.close() }; stub.close() }
}
