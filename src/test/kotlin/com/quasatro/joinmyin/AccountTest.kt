package com.quasatro.joinmyin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Account, agent application; the session rules under them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    @Test fun signInSaveDetailsAndSignOut() {
        app.launch().click("Account").waitText("Forgot password?")
        app.click("Forgot password?").waitText("Type your email above first")
        app.type("Email", "buyer@joinmyin.test").click("Forgot password?").waitText("a reset link is on its way").waitGone("a reset link")
        app.type("Password", "wrong-pass").click("Sign in", 2).waitText("Wrong email or password.")
        app.type("Password", "buyerpass1").click("Sign in", 2).waitText("Hi Lina")
        app.type("Name", "Lina K").type("Area", "Jounieh").click("Save").waitText("Saved").waitGone("Saved")
        assertEquals("Jounieh", app.stub.signIn("buyer@joinmyin.test").getJSONObject("user").getString("city"))
        app.click("Contact support")
        assertEquals("mailto:support@helpdesk.example", shadowOf(app.ctx as android.app.Application).nextStartedActivity.dataString)
        app.click("Market orders"); assertEquals(Screen.Orders, app.screen()); app.back()
        app.click("Sign out").waitText("Join your cart with others")
        assertFalse(Api(app.ctx).loggedIn)
        app.click("Account").waitText("Forgot password?")
    }

    @Test fun createAccountApplyAndBecomeAgent() {
        app.launch().click("Account").click("Create account")
        app.type("Full name", "Sami Daher").type("Phone (WhatsApp)", "+961 70 999 000").type("Area", "Byblos")
            .type("Email", "sami@mail.test").type("Password", "short").click("Create account", 2).waitText("at least 8 characters")
        app.type("Password", "longenough1").click("Create account", 2).waitText("Hi Sami")
        app.click("Become an agent").waitText("Name buyers will see")
        app.type("About you", "Ordering for friends since 2020").click("Send application").waitText("Application received")
        compose.waitUntil(10_000) { Api(app.ctx).cachedUser!!.contains("pending") }
        app.back().waitText("Your agent application is being reviewed")
        assertFalse("Agent" in app.screenTexts())
        app.stub.activateAgent("sami@mail.test")
        app.click("Save").waitText("Saved")
        app.waitText("Agent").click("Account").waitText("You are an agent.")
        app.click("Open agent panel")
        assertEquals(Screen.Agent, app.screen())
    }

    @Test fun expiredSessionIsClearedButFailedSignInKeepsIt() = runBlocking {
        app.signedIn("buyer@joinmyin.test")
        val api = Api(app.ctx).also { System.setProperty("joinmyin.site", app.stub.site) }
        try { api.login("buyer@joinmyin.test", "nope"); fail() } catch (e: ApiError) { assertEquals(401, e.status) }
        assertTrue(api.loggedIn)
        api.token = "stale"
        try { api.me(); fail() } catch (e: ApiError) { assertEquals("bad_token", e.code) }
        assertFalse(api.loggedIn); assertNull(api.cachedUser)
        // No network: nothing listens on the site's port.
        System.setProperty("joinmyin.site", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try { api.obj("POST", "/me", JSONObject()); fail() } catch (e: ApiError) { assertTrue(e.message!!.startsWith("No connection")) }
    }
}
