package com.quasatro.joinmyin

import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    private fun search(word: String) = app.field("Search the market").run { performTextReplacement(word); performImeAction(); compose.waitForIdle() }
    private fun exact(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }
    private fun back() = app.click("Back")

    /** Taps Add to cart and waits out the toast, which would cover the lower buttons. */
    private fun add(name: String) = app.click("Add to cart").waitText("$name added to your cart").waitGone("added to your cart")

    /**
     * Adds one of the product with [name] from the market. Coming back, the grid loads again, so its card is
     * awaited before it is opened through its click action.
     */
    private fun addToCart(name: String) {
        app.node(name).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        app.waitText("In stock"); add(name)
        back().waitText("Search the market")
    }

    /** Grid with sale/stock, search, images, options, quantity, cart edits. */
    @Test fun shopSearchPickAndEditCart() {
        app.launch().click("Market").waitText("Za'atar mix 500 g")
        assertTrue(app.has("Olive oil soap, set of 3") && app.has("Sale") && app.has("$12.00") && app.has("Cart (0)"))
        // The image is fetched, decoded, kept in the cache and drawn.
        val url = "${app.stub.site}/img/4.png"
        compose.waitUntil(15_000) { imageCache.get(url) != null }
        val colour = 0xFF6B8E23.toInt()
        assertEquals(colour, imageCache.get(url)!!.getPixel(0, 0))
        // Drawn once NetImage's state holds it, a moment after the cache does.
        compose.waitUntil(15_000) {
            val shot = app.screenshot(File("target/market.png")).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            (0 until shot.height step 4).any { y -> (0 until shot.width step 4).any { shot.getPixel(it, y) == colour } }
        }

        search("saifi")
        app.waitGone("Za'atar")
        assertTrue(app.has("Cotton tote bag") && app.has("Woven beach mat") && app.has("Out of stock"))
        app.click("Cotton tote bag").waitText("Heavy cotton tote").click("+")
        add("Cotton tote bag")
        back()
        search("print")
        app.click("Printed T-shirt").waitText("Size")
        app.click("Add to cart").waitText("Pick a size first.")
        exact("M")
        add("Printed T-shirt")
        back().click("Cart (3)").waitText("Size: M")
        assertTrue(app.has("$42.00"))
        app.click("+", 1).waitText("$60.00")
        app.click("−", 0).waitText("$48.00")
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        app.waitGone("Cotton tote bag").waitText("$36.00")
        // The kept line is the T-shirt's size M variation.
        assertEquals(listOf("6/62" to 2), Cart(app.ctx).lines.map { it.key to it.qty })
    }

    /** A guest checks out, sees the placed order and finds it under the market's orders by its key. */
    @Test fun guestCheckoutAndOrders() {
        app.launch().click("Market").waitText("Za'atar mix 500 g")
        addToCart("Za'atar mix 500 g")
        app.click("Cart (1)").click("Checkout").waitText("Where should we bring your order?")
        // Fields below the fold are found by their placeholders.
        app.type("Name", "Sami Aoun").type("+961 70 123 456", "+961 70 999 888").type("Beirut", "Jounieh").type("Street, building", "Main road 5")
        app.waitText("$12.25") // 7.25 + 5.00 delivery outside Beirut
        app.click("Place order").waitText("Thank you, your order is placed.").waitText("Order #1001")
        app.waitText("Main road 5, Jounieh")
        assertEquals(12.25, app.stub.order(1001)!!.getDouble("total"), 0.001)
        back().click("My orders").waitText("Order #1001")
        app.click("Order #1001").waitText("1 × Za'atar mix 500 g")
        assertFalse(app.has("your order is placed"))
        // Another key is refused: the order can no longer be read, so the list skips it.
        val prefs = app.ctx.getSharedPreferences("jm_cart", 0)
        val kept = prefs.getString("orders", "")!!
        assertTrue(kept.startsWith("1001:wc_order_"))
        prefs.edit().putString("orders", "1001:wc_order_other").commit()
        back().waitText("No market orders yet")
    }

    /** Rules: a repeated line adds to its quantity, quantity 0 removes it, the empty cart leads back to the market. */
    @Test fun repeatedLineMergesAndZeroRemoves() {
        app.launch().click("Market").waitText("Za'atar mix 500 g")
        addToCart("Za'atar mix 500 g")
        addToCart("Za'atar mix 500 g")
        app.click("Cart (2)").waitText("$14.50")
        assertEquals(1, compose.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().size)
        app.click("−").waitText("$7.25")
        app.click("−").waitText("Your cart is empty")
        app.click("Go to the market").waitText("Cart (0)")
        assertFalse(app.has("Back"))
    }

    /** An unreachable store shows the products() error instead of an empty grid. */
    @Test fun marketUnavailableShowsError() {
        app.launch().waitText("Join your cart with others")
        app.stub.close()
        app.click("Market").waitText("No connection. Check your internet and try again.")
        assertFalse(app.has("Nothing found"))
    }

    /** Rules: when the price moved, checkout shows the message and the new quote; signed in, details come prefilled and the order is under Account. */
    @Test fun priceMoveRequotesThenSignedInOrder() {
        app.signedIn("buyer@joinmyin.test").launch().click("Market").waitText("Za'atar mix 500 g")
        addToCart("Za'atar mix 500 g")
        app.click("Cart (1)").click("Checkout").waitText("$10.25") // Beirut from the profile: 3.00 delivery
        assertTrue(app.has("Lina Khoury") && app.has("+961 71 234 567"))
        app.type("Street, building", "Rue Monot 12")
        app.stub.setPrice(4, 8.0)
        app.click("Place order").waitText("Prices changed since your quote.").waitText("$11.00")
        assertEquals(null, app.stub.order(1001))
        app.click("Place order").waitText("Thank you, your order is placed.")
        assertEquals(11.0, app.stub.order(1001)!!.getDouble("total"), 0.001)
        back().click("Account").click("Market orders").waitText("Order #1001")
        assertEquals("", app.ctx.getSharedPreferences("jm_cart", 0).getString("orders", ""))
    }
}
