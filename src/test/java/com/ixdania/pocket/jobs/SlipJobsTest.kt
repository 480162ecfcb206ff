/*
 * Runs the Scan & Talk screen end to end. The language chips relabel and mirror the layout, and
 * the seller and buyer chips set language, prices and corridor. Generating yields the figures, XML
 * and QR, a blank-input error, or an offline draft once the server is stopped. The export and
 * share tests take the next started intent and unwrap the chooser to reach the ACTION_SEND inside.
 * generate() is the shared precondition for reading state.scanResult.
 */
package com.ixdania.pocket.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.IntentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 2–6 of Scan & Talk: language and direction, country chips, the slip, its XML export, shares and links. */
class SlipJobsTest : PocketAppTest() {

    @Test fun languageChipsRelabelTheAppAndArabicRunsRightToLeft() {
        launch()
        // Tab order is read from left edges in root coordinates: left to right, Scan & Talk sits
        // left of the account tab, and after AR the matching Arabic pair swaps sides.
        assertTrue(tabLeft("Scan & Talk") < tabLeft("Compte"))
        click("AR")
        node("امسح وتكلّم — فاتورة حتمية").assertIsDisplayed()
        node("توليد الفاتورة XML ورمز FiscLink QR").assertIsDisplayed()
        listOf("مسح وصوت", "تدقيق DTT", "رمز QR", "حسابي").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        assertTrue(tabLeft("مسح وصوت") > tabLeft("حسابي"))
        assertEquals(LayoutDirection.Rtl, compose.onNodeWithText("حسابي").fetchSemanticsNode().layoutInfo.layoutDirection)
        click("EN")
        node("Scan & Talk — Deterministic Invoice").assertIsDisplayed()
        assertTrue(tabLeft("Scan & Talk") < tabLeft("Account"))
        tab("DTT Audit")
        node("DTT Audit — Incoming Invoice Firewall").assertIsDisplayed()
    }

    @Test fun sellerChipSetsLanguageAndPricesAndBuyerChipSetsTheCorridor() {
        launch()
        // The label IT matches more than one node; the first in tree order is clicked as the
        // seller chip, which the Italian title then confirms.
        compose.onAllNodesWithText("IT")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        node("Scan & Talk — Fattura Deterministica").assertIsDisplayed()
        tab("Account")
        node("9 €/mois").assertIsDisplayed()
        tab("Scan & Talk")
        click("SA")
        node("امسح وتكلّم — فاتورة حتمية").assertIsDisplayed()
        click("TN")
        // With TN as seller and IT as buyer, the corridor reads seller_buyer, here TN_IT, and the
        // Italian portal line appears.
        click("→ IT (SdI)")
        generate()
        node("Portail Italie SdI (Autofattura TD17)").assertIsDisplayed()
        assertEquals("TN_IT", state.scanResult?.corridor)
    }

    @Test fun generateShowsTheSlipOrTheErrorOrQueuesTheDraftOffline() {
        launch()
        generate()
        val ref = state.scanResult!!.artifact.docRef
        assertTrue(ref.startsWith("TN-"))
        // The figures follow the Tunisian domestic rule. 19 % VAT on 1200.000 gives 228.000, and
        // the 1.000 stamp brings the total to 1429.000. Then 1.5 % withholding on HT + VAT
        // (1428.000) gives 21.420, leaving 1407.580.
        listOf(
            ref, "TEIF v1.8.8", "LF 2026 Art. 53 · TTN El Fatoora / TEJ", "1200.000 TND", "228.000 TND", "1.000 TND",
            "1429.000 TND", "-21.420 TND", "1407.580 TND", "Signer & déposer sur TTN El Fatoora (DigiGo)",
            "Déclarer Retenue sur Portail TEJ", "WhatsApp", "Telegram",
        ).forEach { node(it).assertIsDisplayed() }
        node("<TEIF format=\"TEIF_V1_8_8\" docRef=\"$ref\"", substring = true).assertIsDisplayed()
        node("QR FiscLink HMAC-SHA256 · ", substring = true).assertIsDisplayed()
        compose.onNodeWithContentDescription("FiscLink QR Code").performScrollTo().assertIsDisplayed()

        field().performTextReplacement("")
        click(GENERATE)
        node("Scannez, dictez ou saisissez un montant / libellé.").assertIsDisplayed()

        field().performTextReplacement("Facture 300 EUR")
        // Stopping the local server makes the next generate fail at the network, which must both
        // show the error and queue the draft, moving the counter to 1.
        server.stop()
        click(GENERATE)
        waitForText("Réseau indisponible (")
        waitForToast("Brouillon enregistré hors-ligne")
        node("Enregistrer en brouillon hors-ligne (1)").assertIsDisplayed()
    }

    @Test fun exportXmlOffersTheSlipFileThroughTheChooser() {
        launch()
        generate()
        click("Exporter le fichier XML (.xml)")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream must be a content URI of the app's FileProvider; reading it back must give
        // exactly the slip's XML payload.
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.ixdania.pocket.fileprovider", "${uri.scheme}://${uri.authority}")
        val xml = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertEquals(state.scanResult!!.artifact.payload, xml)
    }

    @Test fun sharesUseWhatsAppWhenInstalledElseTheChooserAndThePortalOpens() {
        launch()
        generate()
        val ref = state.scanResult!!.artifact.docRef
        // With no WhatsApp activity registered, both messengers fall back to the chooser, and the
        // shared text must carry the slip reference.
        for (messenger in listOf("WhatsApp", "Telegram")) {
            click(messenger)
            val chooser = nextStarted()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(ref in send.getStringExtra(Intent.EXTRA_TEXT)!!)
        }
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        // Registering an activity with a text/plain ACTION_SEND filter makes WhatsApp resolvable,
        // so the next click must target its package directly instead of the chooser.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(whatsApp)
            addIntentFilterForActivity(
                whatsApp,
                IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) },
            )
        }
        click("WhatsApp")
        val direct = nextStarted()!!
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", direct.action to direct.`package`)
        assertTrue("Réf: $ref (TN)" in direct.getStringExtra(Intent.EXTRA_TEXT)!!)
        click("Signer & déposer sur TTN El Fatoora (DigiGo)")
        val portal = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "https://www.elfatoora.tn", portal.action to portal.dataString)
    }

    /**
     * Left edge in root coordinates, used to compare tab order under both layout directions.
     */
    private fun tabLeft(label: String) = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.left

    private fun field() = compose.onNodeWithText("Texte scanné, dicté ou saisi (dictée multi-phrases)")

    /**
     * Waits for both the net-to-pay line and the success toast, so the slip and the scan result
     * are in place before a test reads them.
     */
    private fun generate() {
        click(GENERATE)
        waitForText("Net à payer")
        waitForToast("généré (mathématique vérifiée)")
    }

    private companion object {
        const val GENERATE = "Générer Bordereau XML & FiscLink QR"
    }
}
