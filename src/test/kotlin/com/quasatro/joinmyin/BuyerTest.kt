/*
 * Tests the buyer's flows from launch through the UI: the home screen reading the clipboard and
 * tracking codes, the three-step cart wizard with its field checks and server refusals, and the My
 * carts list for guests and signed-in users. The fillCart and fillContact helpers walk the first
 * two wizard steps with valid defaults. Results are checked on screen, in app.screen(), in the
 * stub's stored requests, and in Api's stored guest keys. One test calls Api directly to check how
 * guest keys are replaced and survive logout.
 */
package com.quasatro.joinmyin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Home, New request, My carts, Agents. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuyerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    /**
     * Reads the current value of the field found by label; the lookup throws when the field has no
     * EditableText.
     */
    private fun text(label: String) = app.field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun fillCart(total: String = "45.90") = app.type("Cart total (USD)", total).type("Items", "3").click("Next: your details")

    private fun fillContact(phone: String = "+961 70 123 456") = app.type("Full name", "Nour Aoun").type("Phone (WhatsApp)", phone)
        .type("Area", "Hamra").type("Email", "nour@mail.test").click("Next: agent & pay")

    @Test fun homePrefillsClipboardLinkAndTracksCodes() {
        val link = "https://m.shein.com/lb/cart/share?id=9"
        (app.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("l", "Shein bag: $link"))
        app.launch().waitText("free shipping ($139.90)")
        // Tracking with an empty code leaves the app on Home.
        app.waitText(link).click("Track")
        assertEquals(Screen.Home, app.screen())
        // A lower-case code is upper-cased, so "jm-seed1" opens Detail("JM-SEED1").
        app.type("Order code", "jm-seed1").click("Track")
        assertEquals(Screen.Detail("JM-SEED1"), app.screen())
        app.back().waitText(link).click("Send to an agent").waitText("Send your cart")
        // The link prefilled on Home carries into the wizard's link field.
        assertEquals(link, text("Shein share-cart link"))
        app.back().click("Become an agent").waitText("Create account")
    }

    @Test fun guestSendsCartAndFindsItInMyCarts() {
        app.launch().type("Paste your Shein cart link", "https://m.shein.com/lb/cart/share?id=5").click("Send to an agent")
        fillCart(); fillContact()
        app.click("Rana Haddad").click("Cash on delivery").click("Send my cart").waitText("Your tracking code")
        // The last test shows the stub already lists one request before any is sent. Entry 0 being
        // the new cart therefore depends on the order of that list.
        val code = app.stub.requests().getJSONObject(0).getString("code")
        assertTrue(app.has(code))
        val sent = app.stub.request(code)!!
        assertEquals("cod", sent.getString("pay_method")); assertEquals("Rana Haddad", sent.getJSONObject("agent").getString("name"))
        // The estimate typed as "45.90" is stored as 45.9.
        assertEquals(45.9, sent.getDouble("estimate"), 0.001)
        // After sending, the app keeps exactly one guest entry pairing the code with the server's
        // access key.
        assertEquals(listOf(code to sent.getString("access_key")), Api(app.ctx).guestRequests())
        app.click("Open my request")
        assertEquals(Screen.Detail(code), app.screen())
        app.back().click("My carts").waitText(code)
        // The My carts row combines the estimate with the chosen agent's name.
        assertTrue(app.has("about $45.90 · Rana Haddad"))
    }

    @Test fun signedInCartsComeNewestFirstWithGuestCarts() {
        app.signedIn("buyer@joinmyin.test").launch().click("My carts").waitText("JM-SEED1")
        assertTrue(app.has("Ready to pay").not())
        app.click("Home").click("Find an agent").click("Send my cart to Maya")
        app.type("Shein share-cart link", "https://m.shein.com/lb/cart/share?id=6"); fillCart("20"); fillContact(); app.click("Send my cart").waitText("Your tracking code")
        val code = app.stub.requests().getJSONObject(0).getString("code")
        assertEquals("Maya Saad", app.stub.request(code)!!.getJSONObject("agent").getString("name"))
        app.back().back().click("My carts").waitText(code)
        val texts = app.screenTexts()
        // The new cart appears before the seeded one in screen order, so the list is newest first.
        assertTrue(texts.indexOf(code) < texts.indexOf("JM-SEED1"))
    }

    @Test fun guestKeysAreReplacedNotDuplicatedAndOutliveSignOut() {
        val api = Api(app.ctx)
        api.addGuest("JM-A", "k1"); api.addGuest("JM-B", "k2"); api.addGuest("JM-A", "k3")
        // Re-adding JM-A drops key k1 and appends k3 at the end: [JM-B/k2, JM-A/k3].
        assertEquals(listOf("JM-B" to "k2", "JM-A" to "k3"), api.guestRequests())
        api.token = "t"; api.logout()
        // Logout leaves guest keys in place, so guest carts stay reachable.
        assertEquals("k3", api.keyFor("JM-A"))
    }

    @Test fun stepChecksAndServerErrorsStopTheWizard() {
        app.launch().click("Send to an agent")
        // A link from another site is refused at the first step.
        app.type("Shein share-cart link", "https://example.com/cart").click("Next: your details").waitText("Paste the share link of your Shein cart")
        // The short-link address passes the link check, but a total of 0 is refused.
        app.type("Shein share-cart link", "https://onelink.me/x").type("Cart total (USD)", "0").click("Next: your details")
            .waitText("Enter the cart total in USD")
        // "12,50" is accepted as a total, as a comma decimal.
        app.type("Cart total (USD)", "12,50").click("Next: your details")
        app.click("Next: agent & pay").waitText("Add your name.")
        // "12" is too short for a phone number.
        app.type("Full name", "Nour").type("Phone (WhatsApp)", "12").click("Next: agent & pay").waitText("Add a phone number")
        // "123-4567" passes the form's phone check, while "nour@" fails the email check.
        app.type("Phone (WhatsApp)", "123-4567").type("Email", "nour@").click("Next: agent & pay").waitText("Add a valid email")
        // 7 digits pass the form but not the server, which sends the wizard back to the contact step.
        app.type("Email", "nour@mail.test").click("Next: agent & pay").waitText("First available agent")
        assertTrue(app.has("Cash on delivery"))
        app.click("Send my cart").waitText("Add a phone number your agent can reach")
        assertTrue(app.has("Full name"))
        // The refused send stored nothing, so the stub still holds only the single request it had.
        assertEquals(1, app.stub.requests().length())
    }
}
