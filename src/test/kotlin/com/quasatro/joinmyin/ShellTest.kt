package com.quasatro.joinmyin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    @After fun done() = app.close()

    @Test fun tabsAndBack() {
        app.launch().waitText("Join your cart with others")
        app.click("My carts").waitText("No carts yet")
        app.click("Market")
        app.click("Account").waitText("Sign in")
        assertFalse(app.has("Agent panel"))
        app.click("Home").click("Find an agent").waitText("Rana Haddad")
        assertTrue(app.has("Back"))
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitText("Join your cart with others")
    }
}
