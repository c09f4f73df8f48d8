package com.quasatro.joinmyin

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts MainActivity under Robolectric against the stand-in server in
 * stubs/, optionally with a shared text (-Dshare=...) or a deep link (-Dlink=...), prints the texts on
 * the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = AppDriver(compose)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val share = System.getProperty("share")?.takeIf { it.isNotBlank() }
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = when {
            share != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else -> Intent(Intent.ACTION_MAIN)
        }.setClass(ctx, MainActivity::class.java)
        try {
            app.launch(intent)
            Thread.sleep(1500); compose.waitForIdle(); Thread.sleep(500); compose.waitForIdle()
            println("---- screen ----"); app.screenTexts().forEach(::println); println("----------------")
            println("Screenshot: " + app.screenshot(File("target/start.png")).absolutePath)
        } finally { app.close() }
    }
}
