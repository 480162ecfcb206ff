package com.ixdania.pocket

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixdania.pocket.stubs.PocketApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test run: `mvn -B test -Dtest=StartApp`, optionally
 * with `-Dpocket.share="…"`. Starts the Pocket API stand-in from stubs/ on a loopback port, points
 * the app at it (pocket.api.url) and launches MainActivity in Robolectric as the launcher does, or
 * with a shared text as WhatsApp / Telegram would (ACTION_SEND, text/plain). Prints the texts on
 * screen and writes target/pocket-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = PocketApiServer().start()
        System.setProperty("pocket.api.url", server.baseUrl)
        val shared = System.getProperty("pocket.share").orEmpty()
        val intent = if (shared.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
        }
        intent.setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Waits for the work the start triggered (a shared text's audit) to end: no spinner left.
            val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            compose.waitUntil(30_000) { compose.onAllNodes(busy, true).fetchSemanticsNodes().isEmpty() }
            compose.waitForIdle()
            println("== IxdaNia Pocket (${server.baseUrl}) ==")
            val shown = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or
                SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
            compose.onAllNodes(shown, true)
                .fetchSemanticsNodes()
                .flatMap {
                    listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) +
                        it.config.getOrElse(SemanticsProperties.Text) { emptyList() }
                }
                .forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val png = File("target/pocket-start.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Capture : ${png.absolutePath}")
            }
        }
        server.stop()
    }
}
