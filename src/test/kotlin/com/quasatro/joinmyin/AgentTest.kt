/*
 * Tests the agent's side of the app against the in-process stub. Each test sets up carts as a
 * guest would, through direct POSTs, and sometimes moves them forward with agent calls that carry
 * a token. It then launches the signed-in app and drives it through the AppDriver. Results are
 * checked two ways: in the texts on screen, and in the stub's stored request JSON through the
 * status and shipment fields. Every test builds its own driver and stub through the lazy property,
 * and done() closes both after the test.
 */
package com.quasatro.joinmyin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgentTest {
    /**
     * An empty rule starts no activity, so nothing is on screen until AppDriver.launch is called.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so the driver and its stub are created on first use. done() touches it too, so a stub
     * always exists to be closed.
     */
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    // A guest's cart for the first available agent, sent as the app sends it.
    private fun guestCart(name: String) = app.post("/requests", JSONObject().put("cart_link", "https://m.shein.com/lb/cart/share?id=$name")
        .put("estimate", "40").put("item_count", "2").put("note", "").put("name", name).put("phone", "+961 70 555 666")
        .put("city", "Hamra").put("email", "$name@mail.test").put("agent_id", 0).put("pay_method", "escrow"))

    /**
     * The !! makes the test fail with a NullPointerException when the stub holds no request with
     * that code.
     */
    private fun status(code: String) = app.stub.request(code)!!.getString("status")
    /**
     * Signs in on the stub only, to get a bearer token for direct agent calls; the app's own
     * session is set separately by signedIn.
     */
    private fun token(email: String) = app.stub.signIn(email).getString("token")
    /**
     * Returns the text that follows the first exact match of k among the screen texts, so a label
     * yields its value. For example, ["Held for you", "$60.00"] gives "$60.00". It returns null
     * when the label is missing or is the last text.
     */
    private fun kv(k: String) = app.screenTexts().let { t -> t.indexOf(k).takeIf { it >= 0 }?.let { t.getOrNull(it + 1) } }

    // Start a box, accept a guest's cart into it, set totals, move and flag a cart, order the box.
    @Test fun agentRunsABox() {
        val g = guestCart("Nour").getString("code")
        app.signedIn("rana@joinmyin.test").launch()
        // The wallet line and the new guest cart must both be listed before the box is started.
        app.click("Agent").waitText("Held for you").waitText(g)
        // The "Box started" message is waited out so it does not cover the next taps.
        app.click("Start a box").type("Box name", "Hamra box").click("Start box").waitText("Box started").waitText("Hamra box").waitGone("Box started")

        // Opening the cart, picking the new box and accepting it leads straight to the final-total
        // prompt.
        app.click(g).click("Hamra box").click("Accept cart").waitText("Confirm the final total")
        assertEquals("Hamra box", app.stub.request(g)!!.getJSONObject("shipment").getString("title"))
        // An empty total is refused with an error message, and the cart stays "accepted".
        app.click("Confirm total").waitText("Enter the final total as a number above 0.").waitGone("Enter the final")
        assertEquals("accepted", status(g))
        // A comma decimal is accepted: "52,40" is stored as 52.4. Setting the total moves the cart
        // to awaiting_payment.
        app.type("Final total (USD)", "52,40").click("Confirm total").waitGone("Confirm the final total")
        assertEquals(52.4, app.stub.request(g)!!.getDouble("final_total"), 0.001)
        assertEquals("awaiting_payment", status(g))

        app.click("Back").click("JM-SEED1").click("Hamra box").click("Move to box")
        // The move has no on-screen confirmation, so the test polls the stub until the seeded
        // cart's shipment title is the new box.
        compose.waitUntil(10_000) { app.stub.request("JM-SEED1")!!.getJSONObject("shipment").getString("title") == "Hamra box" }
        // The detail field is found by its placeholder text. Choosing "Out of stock" is stored as
        // flag type "stock".
        app.click("Flag a problem").click("Out of stock").type("sold out", "Size M is gone")
            .click("Send to buyer").waitText("Waiting for the buyer")
        assertEquals("action_required", status("JM-SEED1"))
        assertEquals("stock", app.stub.request("JM-SEED1")!!.getJSONObject("flag").getString("type"))

        // Once the buyer has paid, the box moves on and the flagged cart stays behind.
        app.stub.markPaid(g)
        // Back on the box, its progress line shows once the guest's payment counts.
        app.click("Back").waitText("$101.00 of $139.90")
        app.click("Mark ordered").type("Shein order number", "GSH777").click("Move box")
            .waitText("1 carts updated · not ready: JM-SEED1").waitText("Shein GSH777")
        assertEquals("ordered", status(g))
        assertEquals("action_required", status("JM-SEED1"))
    }

    // A paid cart goes ordered -> shipped -> arrived -> delivered; the buyer's receipt pays the agent.
    @Test fun paidCartToDeliveredAndMoneyReleased() {
        // The guest answer gives both the code for the stub lookups and the numeric id for the
        // agent endpoints.
        val g = guestCart("Rita"); val code = g.getString("code"); val id = g.getInt("id")
        val t = token("rana@joinmyin.test")
        app.post("/agent/requests/$id/accept", JSONObject(), t)
        app.post("/agent/requests/$id/set_total", JSONObject().put("final_total", "60"), t)
        // With accept, the total and the payment done through the stub, the agent's wallet opens
        // with $60.00 held.
        app.stub.markPaid(code)
        app.signedIn("rana@joinmyin.test").launch()
        app.click("Agent").waitText("Held for you")
        assertEquals("$60.00", kv("Held for you"))

        app.click(code).click("WhatsApp")
        // The chat link is built from the guest's phone with the plus sign and spaces removed. The
        // shadow's next started activity shows the address that was opened.
        app.scenario.onActivity { assertEquals("https://wa.me/96170555666", shadowOf(it).nextStartedActivity.dataString) }
        // Without an order number the step is refused, so the cart stays "confirmed".
        app.click("Mark ordered").waitText("Add the Shein order number.").waitGone("Add the Shein")
        assertEquals("confirmed", status(code))
        // Each button appears only after the step before it succeeds, which is why each click
        // waits for the next label.
        app.type("Shein order number", "GSH900").click("Mark ordered").waitText("Mark shipped")
        assertEquals("ordered", status(code))
        app.click("Mark shipped").waitText("Mark arrived")
        app.click("Mark arrived").waitText("Mark delivered")
        app.click("Mark delivered").waitGone("Handed to the buyer?")
        assertEquals("delivered", status(code))

        // The buyer confirms receipt with the guest access key and no token. This moves the $60.00
        // from held to paid out.
        app.post("/requests/$code/confirm_received?key=${g.getString("access_key")}", JSONObject())
        app.click("Back")
        // The agent screen reloads after Back, so the test polls until the paid line reads $60.00.
        compose.waitUntil(10_000) { kv("Paid to you") == "$60.00" }
        assertEquals("$0.00", kv("Held for you"))
    }

    // No Agent tab until the account is an active agent; a cart another agent took is refused.
    @Test fun onlyActiveAgentsAndOwnCarts() {
        val g = guestCart("Sami")
        app.signedIn("buyer@joinmyin.test").launch()
        app.click("Account").waitText("Become an agent")
        // onAllNodesWithText matches whole texts by default, so "Become an agent" does not count
        // as an Agent tab.
        assertTrue(compose.onAllNodesWithText("Agent").fetchSemanticsNodes().isEmpty())

        app.stub.activateAgent("buyer@joinmyin.test")
        app.click("Save").waitText("Saved").waitGone("Saved") // the saved profile comes back with the agent's new status
        app.click("Agent").waitText(g.getString("code"))
        // A second agent takes the cart through the API while the first agent's list still shows
        // it.
        app.post("/agent/requests/${g.getInt("id")}/accept", JSONObject(), token("karim@joinmyin.test"))
        app.click(g.getString("code")).waitText("This cart belongs to another agent.")
        // has matches substrings, so no text containing "Accept cart" may be on screen.
        assertTrue(app.has("Accept cart").not())
    }
}
