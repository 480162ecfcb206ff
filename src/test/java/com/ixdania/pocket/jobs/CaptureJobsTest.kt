/*
 * Checks that the scan tab's camera, file picker and dictation buttons start the expected system
 * intents, and that their answers end up in the invoice field. Each request is caught as the next
 * started activity and answered through Robolectric's receiveResult, as the system would after the
 * user acts. Images are drawn with native graphics and written where the app reads them, so the
 * field's text has to come from reading that image.
 */
package com.ixdania.pocket.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.IntentCompat
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Jobs 9–11 of Scan & Talk: a camera photo or a picked image read by the Pocket API's OCR into the
 * invoice field (native graphics, so the invoice image is really drawn), and voice dictation.
 */
class CaptureJobsTest : PocketAppTest() {

    /**
     * Native graphics makes Bitmap and Canvas really draw, so the PNG holds readable text.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cameraPhotoIsReadIntoTheFieldAndRefusedPermissionOpensThePicker() {
        launch()
        click("Caméra")
        val ask = nextStarted()!!
        // The runtime permission request arrives as the platform's permission-request intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
        // The system's answer: refused.
        answer(
            ask,
            Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)),
        )
        // A refused camera permission falls back to the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted()?.action)

        // With the permission granted up front, the next tap skips the request and starts the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Caméra")
        val capture = nextStarted()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The app names the output URI; the test writes the drawn invoice there as the captured
        // photo.
        val photo = IntentCompat.getParcelableExtra(capture, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(photo)!!.use { drawInvoice("FACTURE 1500 TND", it) }
        // The capture result carries no data, so the app has to read the photo from the output
        // URI.
        answer(capture, Intent())
        waitForText("1500 TND")
        waitForToast("Vision OCR aligné réussi")
        // The read text replaces the field's content rather than being appended.
        assertEquals("FACTURE 1500 TND", state.scanInput)
        node("FACTURE 1500 TND").assertIsDisplayed()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pickedImageIsReadIntoTheField() {
        launch()
        click("PDF/Img")
        val pick = nextStarted()!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The picker accepts images and PDFs, in that order.
        assertArrayEquals(arrayOf("image/*", "application/pdf"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val image = File(app.cacheDir, "facture.png").apply { outputStream().use { drawInvoice("FACTURE 800 EUR", it) } }
        // A plain file URI from the cache folder is used for the picked file.
        answer(pick, Intent().setData(Uri.fromFile(image)))
        waitForText("800 EUR")
        waitForToast("Vision OCR aligné réussi")
        assertEquals("FACTURE 800 EUR", state.scanInput)
    }

    @Test fun dictationInTheChosenLanguageReplacesTheSampleThenAppends() {
        launch()
        click("Dicter")
        val first = nextStarted()!!
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, first.action)
        // French is the dictation language at launch.
        assertEquals("fr-FR", first.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        answer(first, spoken("Facture 300 EUR conseil"))
        // The first dictation replaces the sample text in the field.
        assertEquals("Facture 300 EUR conseil", state.scanInput)
        waitForToast("Dictée ajoutée")

        // Taps the second node reading IT; after it the dictate button reads Detta and asks for
        // it-IT.
        compose.onAllNodesWithText("IT")[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        click("Detta")
        val second = nextStarted()!!
        assertEquals("it-IT", second.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        answer(second, spoken("cliente Rossi Milano"))
        // Later dictation is appended after a space.
        node("Facture 300 EUR conseil cliente Rossi Milano").assertIsDisplayed()
    }

    /**
     * Always answers with RESULT_OK.
     */
    private fun answer(request: Intent, data: Intent) =
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, data) }

    /**
     * Recognizer results arrive as a string list in EXTRA_RESULTS; one entry is given.
     */
    private fun spoken(text: String) = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))

    /** Large black print on a wide white page, as a PNG. */
    private fun drawInvoice(text: String, out: OutputStream) {
        // 1000 by 200 pixels holds one line of 64-pixel text with its baseline at 120.
        val page = Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(page).drawText(text, 40f, 120f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
        page.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
}
