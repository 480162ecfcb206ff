/*
 * Exercises the audit tab and the flows that feed it, against the Pocket API server the base class
 * starts. It covers auto-fix of invoice text from both the scan tab and the audit tab, and the
 * treaty audit with its per-sender free-trial counter and paywall. It also covers a photo imported
 * through the document picker, and content that reaches the activity from outside as a share or a
 * link. Shares and exports are checked by unwrapping the chooser intent the app starts. Later
 * intents are delivered to the running activity, with its launch intent put back afterwards.
 */
package com.ixdania.pocket.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.ixdania.pocket.data.IxdaniaApiClient
import com.ixdania.pocket.ui.PocketTab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 12–15 of Audit DTT: auto-fix, DTT audit and its paywall, document import, inbound shares and links. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuditJobsTest : PocketAppTest() {
    private val autoFix = "⚡ Auto-Corriger & Générer Pack Bilatéral (TEIF + TD17 + TEJ)"
    private val auditBtn = "Auditer Traité DTT + Générer XML"
    private val auditField = "Contenu facture à auditer"
    /**
     * Invoice text with two faults for auto-fix to repair: no currency after the amount, and a tax
     * ID split by a space and in lower case.
     */
    private val badText = "Facture conseil IT 1200 MF 1234567 a/a/m/000"
    /**
     * The same text after both corrections, which is what the two-correction toast counts.
     */
    private val fixedText = "Facture conseil IT 1200 TND MF 1234567A/A/M/000"

    @Test fun autoFixRepairsTheTabTextAndBuildsTheBilateralPack() {
        launch()
        // Picks the Italy corridor before generating, so the slip and its pack are built for that
        // corridor.
        click("→ IT (SdI)")
        type("Texte scanné, dicté ou saisi (dictée multi-phrases)", badText)
        click("Générer Bordereau XML & FiscLink QR")
        waitForToast("généré (mathématique vérifiée)")
        val firstRef = state.scanResult!!.artifact.docRef
        click(autoFix)
        waitForToast("✓ 2 correction(s)")
        node(fixedText).assertIsDisplayed()
        val newRef = state.scanResult!!.artifact.docRef
        // Auto-fix regenerates the slip, so its reference changes and the new one is shown.
        assertNotEquals(firstRef, newRef)
        node(newRef).assertIsDisplayed()
        node("Facture corrigée + Pack Bilatéral & Réclamation Prêt").assertIsDisplayed()
        click("Exporter XML Miroir Client (ex: SdI TD17)")
        // The mirror export is shared as a stream whose file name starts with TD17_.
        assertTrue(sent(nextStarted()!!).getStreamUri()!!.lastPathSegment!!.startsWith("TD17_"))
        node("Exporter Certificat TEJ / Attestation DTT").assertIsDisplayed()
        click("Envoyer Dossier Complet au Comptable (WhatsApp/TG)")
        val handoff = sent(nextStarted()!!).getStringExtra(Intent.EXTRA_TEXT)!!
        // The accountant handoff sends the pack's prepared message verbatim.
        assertEquals(state.autoFixPack!!.cabinetHandoffMessage, handoff)

        tab("Audit DTT")
        type(auditField, badText)
        click(auditBtn)
        // The audit ran once, so the trial counter shows its first use.
        waitForText("1/3 essai")
        click(autoFix)
        waitForText(fixedText)
        // From the audit tab, auto-fix rewrites the audit field.
        assertEquals(fixedText, state.firewallInput)
        // Clearing the field and running auto-fix again gives a prompt toast.
        type(auditField, "")
        click(autoFix)
        waitForToast("Saisissez ou scannez une facture avant d'exécuter l'Auto-Fix.")
    }

    @Test fun auditShowsTreatySavingsThenPaywallPerSender() {
        launch()
        tab("Audit DTT")
        // No text is typed, so the audit runs on the field's preset content.
        click(auditBtn)
        waitForText("1/3 essai")
        val audit = state.firewallResult!!
        node("Tunisie → Italie").assertIsDisplayed()
        node("2500.00").assertIsDisplayed()
        node("Convention fiscale Tunisie–Italie 1979").assertIsDisplayed()
        node("MEDIUM · WHT_TREATY_RATE").assertIsDisplayed()
        click("Exporter XML conforme (${audit.xmlFilename})")
        val xml = sent(nextStarted()!!).getStreamUri()!!
        // The exported file, read back through the content resolver, matches the audit's XML text.
        assertEquals(audit.xmlContent, app.contentResolver.openInputStream(xml)!!.use { it.reader().readText() })
        click("WhatsApp")
        assertEquals(audit.plainTextReply, sent(nextStarted()!!).getStringExtra(Intent.EXTRA_TEXT))
        click("Demander au @SampleHelper")
        // The helper button starts its t.me link directly, without a chooser.
        assertEquals(Uri.parse("https://t.me/SampleHelper"), nextStarted()!!.data)
        // Waits for 2/3, 3/3 and then 4/3 in turn; after the fourth audit the trial-ended banner
        // shows.
        for (n in 2..4) {
            click(auditBtn)
            waitForText("$n/3 essai")
        }
        node("Essai gratuit terminé (3/3)").assertIsDisplayed()
        click("Passer au Forfait Solo Tier 1")
        // The upgrade button opens the same Solo checkout link as the account tab.
        assertEquals("https://pricing-portal.example/checkout?plan=solo&country=TN", nextStarted()!!.dataString)

        tab("Compte")
        type("E-mail du compte IxdaNia", "owner@shop.example")
        click("Lier mon compte")
        waitForToast("Compte connecté")
        tab("Audit DTT")
        click(auditBtn)
        waitForText("1/3 essai") // a new sender: the bound email
        compose.onNodeWithText("Essai gratuit terminé (3/3)").assertDoesNotExist()
        // With the field empty, the audit shows a prompt to paste or share an invoice.
        type(auditField, "")
        click(auditBtn)
        node("Collez ou partagez une facture depuis WhatsApp ou Telegram.").assertIsDisplayed()
    }

    @Test fun importedPhotoIsReadThenAudited() {
        launch()
        tab("Audit DTT")
        click("Importer une facture PDF ou Photo (OCR aligné)")
        // The picker is started for a result; the test answers it with the photo drawn below.
        val picker = nextStarted()!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val photo = invoicePng("INVOICE 10000 EUR")
        // Hands the result to the activity as the system would after the user picks a file.
        scenario.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo)) }
        waitForText("1/3 essai")
        // The field's text is the failure message, so a misread shows what was read.
        assertTrue(state.firewallInput, "10000 EUR" in state.firewallInput)
        node("Vision OCR aligné prêt — audit DTT en cours...").assertIsDisplayed()
    }

    @Test fun sharedTextFileAndFiscLinkReachTheirTabs() {
        // A shared text launches the activity straight into an audit, which uses the first trial.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Invoice 2500 EUR from Italy"))
        waitForText("1/3 essai")
        node("Reçu via whatsapp_telegram_share (shared_message.txt)").assertIsDisplayed()
        assertEquals("Invoice 2500 EUR from Italy", state.firewallInput)

        val file = File(app.cacheDir, "exports/facture.txt").apply { parentFile!!.mkdirs(); writeText("Facture 900 TND conseil") }
        // Shared through the app's FileProvider authority, so the app gets a content URI.
        val fileUri = FileProvider.getUriForFile(app, "com.ixdania.pocket.fileprovider", file)
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, fileUri))
        // The file's text replaces the field and counts as a second audit.
        waitForText("2/3 essai")
        assertEquals("Facture 900 TND conseil", state.firewallInput)
        node("Reçu via whatsapp_telegram_share (facture.txt)").assertIsDisplayed()

        // A token is sealed by the API first, outside the app, so the link carries one the server
        // can verify.
        val token = runBlocking { IxdaniaApiClient(server.baseUrl).scanTalk("Facture 100 TND") }.getOrThrow().fiscLink.token
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://pocket-app.example/pocket?fisclink=$token")))
        waitForText("Sceau HMAC-SHA256 Authentique")
        // A link with a token switches to the FiscLink tab and fills its token field.
        assertEquals(PocketTab.FISCLINK_QR, state.activeTab)
        assertEquals(token, state.qrTokenInput)
    }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** The intent a share chooser wraps. */
    private fun sent(chooser: Intent): Intent = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!

    /**
     * Reads the stream URI an export intent carries.
     */
    private fun Intent.getStreamUri(): Uri? = IntentCompat.getParcelableExtra(this, Intent.EXTRA_STREAM, Uri::class.java)

    /** An intent reaching the running activity, as Android delivers it to a singleTop activity. */
    private fun deliver(intent: Intent) = scenario.onActivity {
        // Keeps only the first intent seen, the one the activity was launched with, across several
        // deliveries.
        launchIntent = launchIntent ?: it.intent
        // Calls onNewIntent directly, through the instrumentation.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    /**
     * Null until deliver() runs, which keeps the restore below from touching the activity.
     */
    private var launchIntent: Intent? = null

    /** ActivityScenario knows its activity by its intent, replaced by onNewIntent: else close() waits forever. */
    @After fun giveBackLaunchIntent() {
        // JUnit runs this before the base class's @After, so the intent is back in place before
        // the scenario closes.
        launchIntent?.let { launched -> scenario.onActivity { it.intent = launched } }
    }

    /** A photo of [text] in large black print on white, as a FileProvider URI. */
    private fun invoicePng(text: String): Uri {
        // 900 by 160 pixels leaves room for one line of 48-pixel text starting at x 30 with its
        // baseline at 100.
        val bitmap = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(text, 30f, 100f, Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true })
        }
        val file = File(app.cacheDir, "exports/invoice.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The same FileProvider authority as the shared file above, so the app reads the photo
        // through a content URI.
        return FileProvider.getUriForFile(app, "com.ixdania.pocket.fileprovider", file)
    }
}
