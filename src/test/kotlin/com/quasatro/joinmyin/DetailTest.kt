package com.quasatro.joinmyin

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    /**
     * Lazy, so the agent signs in on this test's stub at first use.
     */
    private val rana by lazy { app.stub.signIn("rana@joinmyin.test").getString("token") }

    // A guest's cart sent to Rana (agent 1): the answer holds its code and access_key.
    private fun guestCart() = app.post("/requests", JSONObject().put("cart_link", "https://m.shein.com/lb/cart/share?id=g1")
        .put("estimate", "48").put("name", "Nour").put("phone", "+961 70 999 888").put("email", "nour@example.com").put("agent_id", 1))

    /**
     * Agent actions here address the cart by its code in the path, with the agent's bearer token.
     */
    private fun agent(code: String, act: String, body: JSONObject = JSONObject()) = app.post("/agent/requests/$code/$act", body, rana)

    /**
     * paid is appended raw to the query, so it must start with "&", as in "&paid=1".
     */
    private fun link(code: String, key: String, paid: String = "") =
        Intent(Intent.ACTION_VIEW, Uri.parse("joinmyin://paid?code=$code&key=$key$paid"))

    // The address of the last activity the app started (the browser), draining the list.
    private fun opened() = generateSequence { shadowOf(app.ctx as Application).nextStartedActivity }.lastOrNull()?.dataString

    // The user leaves the app (for Whish, say) and comes back, through a link to it if one is given:
    // pause, onNewIntent (the activity is singleTask), resume, as the system does.
    private fun comeBack(via: Intent? = null) {
        // Moving back to STARTED pauses the resumed activity.
        app.scenario.moveToState(Lifecycle.State.STARTED)
        // The intent reaches the activity while it is paused, before it resumes.
        via?.let { i -> app.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i) } }
        app.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun status(code: String) = app.stub.request(code)!!.getString("status")

    @Test fun payFromMyCartsThenWhishLinksBack() {
        val c = guestCart(); val code = c.getString("code"); val key = c.getString("access_key")
        // Accepting and setting a final total of 52.5 puts the cart into waiting for payment.
        agent(code, "accept"); agent(code, "set_total", JSONObject().put("final_total", 52.5))
        Api(app.ctx).addGuest(code, key) // kept as the app keeps it after sending
        app.launch().click("My carts").click(code).waitText("Waiting for payment")
        // Each expected text is also the assertion message, so a failure names what is missing.
        listOf("Not paid yet", "Rana Haddad · Beirut", "Achrafieh box", "$101.10 of $139.90", "Final total confirmed: $52.50")
            .forEach { assertTrue(it, app.has(it)) }
        opened(); app.click("Pay $52.50 with Whish") // the browser opens once the server answers
        // The browser opens only after the server answers, so the test polls until an activity has
        // started.
        app.compose.waitUntil(15_000) { shadowOf(app.ctx as Application).peekNextStartedActivity() != null }
        // The amount in the payment address has two decimals: 52.5 becomes 52.50.
        assertEquals("${app.stub.site}/whish/pay?code=$code&amount=52.50", opened())
        comeBack(); app.waitText("Payment started") // nothing is paid by opening Whish
        app.stub.markPaid(code)
        // The return link carries "&paid=1" after the stub has marked the cart paid, and the
        // screen then checks the payment.
        comeBack(link(code, key, "&paid=1"))
        app.waitText("Checking your Whish payment").waitText("Paid, held by JoinMyIn")
        assertFalse(app.has("Pay $") || app.has("Cancel this cart")) // held money: no second pay, no cancel
    }

    @Test fun guestKeyIsCheckedAndCancelAsksFirst() {
        // The unknown code is upper-cased in the message, as it is when tracking.
        app.launch().type("Order code", "jm-nope1").click("Track").waitText("No cart with the code JM-NOPE1")
        val c = guestCart(); val code = c.getString("code")
        // A wrong access key is refused, and no tracking details are shown.
        comeBack(link(code, "wrong")); app.waitText("This cart needs its access key")
        assertFalse(app.has("Tracking code"))
        comeBack(link(code, c.getString("access_key")))
        // The estimate of 48 shows as "about $48.00".
        app.waitText("about $48.00")
        assertFalse(app.has("Pay $")) // no total yet, nothing to pay
        opened(); app.click("Open the cart on Shein")
        assertEquals("https://m.shein.com/lb/cart/share?id=g1", opened())
        // "Keep it" closes the dialog without any server change, so the status stays "new".
        app.click("Cancel this cart").waitText("Cancel this request?").click("Keep it").waitGone("Cancel this request?")
        assertEquals("new", status(code))
        app.click("Cancel this cart").click("Yes, cancel").waitText("Cancelled by the buyer")
        assertEquals("cancelled", status(code))
        assertFalse(app.has("Cancel this cart"))
    }

    @Test fun flagAnsweredWithNewLinkThenReceiptConfirmed() {
        val seed = "JM-SEED1"
        // The seeded cart already belongs to this agent, so a total can be set without accepting
        // it first.
        agent(seed, "set_total", JSONObject().put("final_total", 60))
        app.signedIn("buyer@joinmyin.test").launch().click("My carts").click(seed).waitText("Pay $60.00 with Whish")
        // The flag is raised while the screen still shows the old pay button.
        agent(seed, "flag", JSONObject().put("type", "price").put("detail", "The dress went up").put("new_total", "66"))
        opened(); app.click("Pay $60.00 with Whish").waitText("so that step is not open").waitGone("not open") // the server's refusal, as a toast
        // After the refusal no browser was started.
        assertNull(opened())
        // Returning reloads the cart, which now shows the price flag with its detail and new
        // total.
        comeBack(); app.waitText("Price changed").waitText("The dress went up").waitText("$66.00")
        app.click("Send a new link").type("New Shein share-cart link", "not a link").click("Send link")
        app.waitText("Paste the new share link").waitGone("Paste the new") // refused, as a toast
        app.click("Send a new link").type("New Shein share-cart link", "https://m.shein.com/lb/cart/share?id=n2").click("Send link")
        app.waitText("Sent a new cart link")
        assertFalse(app.has("Send a new link") || app.has("New total")) // the flag is answered
        // The new link replaced the cart's stored cart_link on the server.
        assertEquals("https://m.shein.com/lb/cart/share?id=n2", app.stub.request(seed)!!.getString("cart_link"))
        agent(seed, "set_total", JSONObject().put("final_total", 66)); app.stub.markPaid(seed)
        agent(seed, "mark_ordered", JSONObject().put("shein_ref", "GSH1"))
        // The agent takes the paid cart through ordered, shipped, arrived and delivered before the
        // buyer confirms receipt.
        listOf("shipped", "arrived", "delivered").forEach { agent(seed, "mark_$it") }
        // Returning reloads the detail screen so the receipt button is shown.
        comeBack(); app.click("I got my items").waitText("Paid to the agent").waitText("Completed")
        assertEquals("completed", status(seed))
    }

    @Test fun flagAnsweredByCancelling() {
        val c = guestCart(); val code = c.getString("code")
        agent(code, "accept"); agent(code, "flag", JSONObject().put("type", "stock").put("detail", "Size M is gone"))
        // Launching straight from the deep link opens the flagged cart without going through My
        // carts.
        app.launch(link(code, c.getString("access_key"))).waitText("Out of stock").click("Cancel instead")
        app.waitText("Cancelled after the agent's question")
        assertEquals("cancelled", status(code))
    }
}
