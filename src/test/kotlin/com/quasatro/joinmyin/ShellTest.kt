/*
 * Runs the whole app under Robolectric against the server behind app.stub and checks four things:
 * the tab shell and Back, text shared in from another app, an optional update, and a forced
 * update. Each test first sets up the server state or the cached data it needs and then launches
 * the app. The AppDriver is closed after every test.
 */
package com.quasatro.joinmyin

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** App shell, shared link, update check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The AppDriver is created on first use inside a test body, so the compose rule is already
     * running around it. done() closes that same instance.
     */
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    @Test fun tabsBackAndProfileRefresh() {
        app.signedIn("buyer@joinmyin.test")
        // A stale cached profile is replaced by /me at start.
        app.ctx.getSharedPreferences("jm", 0).edit().putString("user", JSONObject().put("name", "Old Name").toString()).commit()
        app.launch().waitText("Join your cart with others")
        app.click("My carts").waitText("JM-SEED1")
        app.click("Account").waitText("Hi Lina")
        // The seeded buyer's user JSON has no agent record, so no Agent panel is expected. "Hi
        // Old" would mean the cached name was shown.
        assertFalse(app.has("Agent panel") || app.has("Hi Old"))
        // Rana Haddad is one of the active agents the server lists. Her name must disappear once
        // Back returns to Home.
        app.click("Home").click("Find an agent").waitText("Rana Haddad")
        assertTrue(app.has("Back"))
        app.back().waitText("Join your cart with others")
        assertFalse(app.has("Rana Haddad") || app.has("Update available")) // the stand-in announces this same version
    }

    @Test fun sharedTextOpensNewRequestWithItsLink() {
        val link = "https://m.shein.com/lb/cart/share?id=77"
        // The link is surrounded by other words, so the new-request form has to pull out the URL
        // alone.
        app.launch(Intent(Intent.ACTION_SEND).setClass(app.ctx, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "My bag $link please"))
        app.waitText("Send your cart")
        // EditableText holds the field's current text, so this checks that the field was prefilled
        // with exactly the link.
        assertEquals(link, app.field("Shein share-cart link").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
    }

    @Test fun newerVersionIsOfferedAndDownloadedWithItsChecksum() {
        app.stub.announceUpdate(2, "1.1.0", notes = "Faster tracking")
        app.launch().waitText("Update available").waitText("JoinMyIn 1.1.0 is ready.")
        assertTrue(app.has("Later"))
        app.click("Update").waitText("Allow installs")
        val apk = File(app.ctx.cacheDir, "updates/joinmyin.apk")
        // The expected size and hash are read from the server's /config, which computes them over
        // the same bytes it serves for version code 2.
        val config = java.net.URL(app.stub.base + "/config").readText().let { JSONObject(it).getJSONObject("app") }
        assertEquals(config.getLong("bytes"), apk.length())
        assertEquals(config.getString("sha256"), MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
    }

    @Test fun updateBelowMinCodeIsForced() {
        // With a min_code set, the prompt is expected to come without a Later choice.
        app.stub.announceUpdate(3, "1.2.0", minCode = 2)
        app.launch().waitText("Update available")
        assertFalse(app.has("Later"))
    }
}
