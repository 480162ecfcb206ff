/*
 * Drives the account tab of the running app through Compose semantics, against the Pocket API
 * server the base class starts. Drafts saved from the scan tab are listed, deleted and synced.
 * Linking an account is checked both through the server and, with the server out of reach,
 * locally. The stored email and key are read back through OfflineQueueStore. The readiness check
 * and the plan list are also exercised, with each outside link caught as the next started
 * activity.
 */
package com.ixdania.pocket.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ixdania.pocket.data.OfflineQueueStore
import com.ixdania.pocket.ui.PocketTab
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 18–21 of Compte: offline drafts, account binding, 2026–2027 readiness, plans. */
class AccountJobsTest : PocketAppTest() {
    /**
     * Label of the email field; seeing it again shows the link form is back after sign-out.
     */
    private val emailField = "E-mail du compte IxdaNia"

    @Test fun offlineDraftsAreListedDeletedAndSynced() {
        launch()
        // The save button's label counts the drafts already saved, so it reads (0) before the
        // first save and (1) before the second.
        for ((n, text) in listOf("Facture 300 EUR", "Facture 450 TND").withIndex()) {
            type("Texte scanné, dicté ou saisi (dictée multi-phrases)", text)
            click("Enregistrer en brouillon hors-ligne ($n)")
        }
        tab("Compte")
        // Drafts are listed newest first, so the second save comes out first.
        val (newest, oldest) = state.offlineDrafts
        node("[TN] Facture 450 TND").assertIsDisplayed()
        node(oldest.id).assertIsDisplayed()
        // Index 0 of the Delete buttons belongs to the newest draft, the 450 TND one.
        iconButton("Delete")
        waitForToast("Brouillon supprimé.")
        compose.onNodeWithText(newest.id).assertDoesNotExist()
        node("[TN] Facture 300 EUR").assertIsDisplayed()
        // Syncing the remaining draft switches back to the scan tab, empties the queue and shows
        // the new slip.
        iconButton("Sync")
        waitForToast("Brouillon synchronisé")
        assertEquals(PocketTab.SCAN_TALK, state.activeTab)
        assertEquals(emptyList<Any>(), state.offlineDrafts)
        node(state.scanResult!!.artifact.docRef).assertIsDisplayed()
        // The synced amount is shown with two decimals.
        node("300.00 EUR").assertIsDisplayed()
    }

    @Test fun accountIsStoredSendsItsKeyAndSignsOut() {
        // A relay in front of the Pocket API records the x-api-key header of each call.
        val keys = CopyOnWriteArrayList<String?>()
        // Port 0 lets the system pick a free port, read back later from relay.address.
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                keys += ex.requestHeaders.getFirst("x-api-key")
                // Forwards to the server with the same path and query; setting doOutput makes
                // HttpURLConnection send the copied body as a POST.
                val up = URL(server.baseUrl + ex.requestURI).openConnection() as HttpURLConnection
                up.doOutput = true
                up.outputStream.use { it.write(ex.requestBody.readBytes()) }
                val body = up.inputStream.readBytes()
                // Status code and body length are passed back unchanged, so the app sees the
                // server's own answer.
                ex.sendResponseHeaders(up.responseCode, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Set before launch so the app resolves the API through the relay.
        System.setProperty("pocket.api.url", "http://127.0.0.1:${relay.address.port}")
        launch()
        tab("Compte")
        type(emailField, "owner@shop.example")
        type("Clé API (optionnelle — depuis Cockpit)", "key-123")
        click("Lier mon compte")
        waitForToast("Compte connecté : Nano (gratuit) · 10 docs/mois — aucun abonnement payé")
        node("Compte connecté : owner@shop.example").assertIsDisplayed()
        node("Nano (gratuit) · 10 docs/mois — aucun abonnement payé").assertIsDisplayed()
        // Exactly one call went out, and it carried the key typed in the form.
        assertEquals(listOf("key-123"), keys)
        val store = OfflineQueueStore(app)
        assertEquals("owner@shop.example key-123", "${store.getAccountEmail()} ${store.getAccountApiKey()}")

        // With the relay down the API can't be reached, so linking again ends in a local-only
        // link.
        relay.stop(0)
        click("Modifier")
        click("Lier mon compte")
        waitForToast("Compte lié localement (owner@shop.example)")
        click("Déconnecter")
        waitForToast("Compte déconnecté.")
        // After sign-out both getters return empty strings: a null would become the text null in
        // this concatenation and fail the check.
        assertEquals("", store.getAccountEmail() + store.getAccountApiKey())
        node(emailField).assertIsDisplayed()
    }

    @Test fun readinessGivesDeadlineRequirementsAndPlan() {
        launch()
        tab("Compte")
        click("Évaluer mon niveau de conformité")
        waitForText("2026–2027 · LF 2026 Art. 53 · TEIF v1.8.8")
        node("✓ Dépôt sur TTN El Fatoora").assertIsDisplayed()
        node("PRO (160 TND / 500 docs/mois)").assertIsDisplayed()
        // With the server stopped, the same button ends in a failure toast.
        server.stop()
        click("Évaluer mon niveau de conformité")
        waitForToast("Diagnostic indisponible")
    }

    @Test fun plansShowCountryPricesAndOpenCheckout() {
        launch()
        tab("Compte")
        node("Tarifs Canoniques IxdaNia (TN)").assertIsDisplayed()
        listOf("Nano", "Solo", "Pro", "Cabinet", "Enterprise", "29 TND/mois", "160 TND/mois", "650 TND/mois")
            .forEach { node(it).assertIsDisplayed() }
        click("Choisir Solo")
        // Each plan button starts an intent whose URL carries the plan and the country.
        assertEquals("https://pricing-portal.example/checkout?plan=solo&country=TN", nextStarted()!!.dataString)
        click("Demander un devis")
        assertEquals("https://pricing-portal.example/contact?plan=enterprise&country=TN", nextStarted()!!.dataString)

        // Once an account is linked, the plan list starts hidden and only the toggle brings it
        // back.
        type(emailField, "owner@shop.example")
        click("Lier mon compte")
        waitForToast("Compte connecté")
        compose.onNodeWithText("Choisir Solo").assertDoesNotExist()
        click("Voir / changer de forfait")
        node("Choisir Solo").assertIsDisplayed()
        click("Masquer les tarifs")
        compose.onNodeWithText("Choisir Solo").assertDoesNotExist()
    }

    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /** Taps the first icon button of that description (the newest draft's). */
    private fun iconButton(description: String) {
        // Scrolls first, then fires the node's OnClick action, as click() in the base class does.
        compose.onAllNodesWithContentDescription(description)[0].performScrollTo()
            .performSemanticsAction(SemanticsActions.OnClick)
    }
}
