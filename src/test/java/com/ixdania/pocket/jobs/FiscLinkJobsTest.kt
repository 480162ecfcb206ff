/*
 * Checks the FiscLink tab's verification of a sealed token, whether typed in or read from a
 * photographed QR code. Each token is first sealed by calling the Pocket API directly with
 * IxdaniaApiClient, so the app checks a seal it did not make itself. The QR test encodes a link
 * holding the token with ZXing and paints it pixel by pixel. It then writes the image to the
 * camera's output URI.
 */
package com.ixdania.pocket.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixdania.pocket.data.IxdaniaApiClient
import com.ixdania.pocket.data.ScanTalkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 16–17 of FiscLink QR: a pasted token verified, and a token read from a camera photo of its QR. */
class FiscLinkJobsTest : PocketAppTest() {
    /**
     * Field and button labels, matched by their exact text.
     */
    private val tokenField = "Jeton FiscLink (vmp1....)"
    private val verify = "Vérifier le sceau HMAC-SHA256"

    @Test fun pastedTokenIsVerifiedAndTamperingIsCaught() {
        val slip = sealedSlip()
        val token = slip.fiscLink.token
        launch()
        tab("FiscLink QR")
        // Verifying with an empty field gives a prompt first.
        click(verify)
        node("Scannez un QR FiscLink ou collez un jeton (vmp1....).").assertIsDisplayed()
        type(tokenField, token)
        click(verify)
        waitForText("Sceau HMAC-SHA256 Authentique")
        // The verified seal shows the slip's reference, corridor, currency, issuer and counterpart
        // IDs and hash as they were sealed.
        node("Référence : ${slip.artifact.docRef}").assertIsDisplayed()
        node("Corridor : TN_IT · Devise : TND").assertIsDisplayed()
        node("Émetteur : 1234567A/A/M/000").assertIsDisplayed()
        node("Contrepartie : 01234567897").assertIsDisplayed()
        node("Empreinte SHA-256 : ${slip.fiscLink.seal}").assertIsDisplayed()
        click("Telegram")
        val shared = IntentCompat.getParcelableExtra(nextStarted()!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text ends with an app link carrying the same token.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Lien: https://pocket-app.example/pocket?fisclink=$token"))
        node("WhatsApp").assertIsDisplayed()

        // Puts A at index 10, or B when it already holds A, so the token always changes while
        // keeping its length.
        val tampered = token.replaceRange(10, 11, if (token[10] == 'A') "B" else "A")
        type(tokenField, tampered)
        click(verify)
        waitForText("Jeton Invalide ou Altéré")
        // A failed check also removes the earlier success message.
        compose.onNodeWithText("Sceau HMAC-SHA256 Authentique").assertDoesNotExist()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoOfQrIsDecodedAndVerified() {
        val token = sealedSlip().fiscLink.token
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        tab("FiscLink QR")
        click("Scanner un QR FiscLink (Caméra)")
        val camera = nextStarted()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = IntentCompat.getParcelableExtra(camera, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // A 600 by 600 matrix of the link, so the app has to pull the token out of the fisclink
        // parameter.
        val matrix = QRCodeWriter().encode("https://pocket-api.example/pocket?fisclink=$token", BarcodeFormat.QR_CODE, 600, 600)
        val qr = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        // Each true module is painted black, the rest white.
        for (x in 0 until 600) for (y in 0 until 600) qr.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        app.contentResolver.openOutputStream(photo)!!.use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // No result data: the app reads the photo from the output URI.
        scenario.onActivity { shadowOf(it).receiveResult(camera, Activity.RESULT_OK, null) }
        waitForText("Sceau HMAC-SHA256 Authentique")
        // The decoded token fills the field and is verified without a tap on the verify button.
        assertEquals(token, state.qrTokenInput)
        node(token).assertIsDisplayed()
    }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** A slip sealed by the Pocket API, as another user's app would have produced it. */
    private fun sealedSlip(): ScanTalkResult = runBlocking {
        IxdaniaApiClient(server.baseUrl).scanTalk("Facture 1200 TND MF 1234567A/A/M/000 P.IVA 01234567897", "TN", "IT")
    }.getOrThrow()
}
