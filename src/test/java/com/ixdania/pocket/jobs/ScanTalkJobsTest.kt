/*
 * Drives the Compose screen through its test base class and checks both what is shown and the app
 * state behind it. The first test checks the French labels at launch and that each tab swaps the
 * section title. The second clears the input, shows that an empty draft is refused, then saves one
 * and checks the queued draft.
 */
package com.ixdania.pocket.jobs

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.platform.LocalLayoutDirection
import com.ixdania.pocket.ui.PocketUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1–8 of Scan & Talk: launch, language, countries, slip, XML export, shares, clear, draft. */
class ScanTalkJobsTest : PocketAppTest() {

    @Test fun launchShowsScanTalkFirstInFrenchAndTabsSwitch() {
        launch()
        compose.onNodeWithText("IxdaNia Pocket").assertIsDisplayed()
        compose.onNodeWithText("OCR · Voix · Audit DTT · TEIF / TD17 / ZATCA").assertIsDisplayed()
        node("Scan & Talk — Facture Déterministe").assertIsDisplayed()
        tab("Audit DTT")
        node("Audit DTT — Pare-Feu Factures Reçues").assertIsDisplayed()
        tab("FiscLink QR")
        node("FiscLink QR — Scanner & Vérification").assertIsDisplayed()
        tab("Compte")
        node("Compte, File Hors-Ligne & Tarifs").assertIsDisplayed()
    }

    @Test fun clearAndSaveDraftOffline() {
        launch()
        // The clear button has no text, so it is found by content description, scrolled into view
        // and clicked through its semantics action.
        compose.onNodeWithContentDescription("Effacer").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("", state.scanInput)
        // The button label carries the draft count, so finding it again with (0) after the toast
        // also shows that nothing was queued.
        click("Enregistrer en brouillon hors-ligne (0)")
        waitForToast("avant d'enregistrer un brouillon")
        compose.onNodeWithText("Texte scanné, dicté ou saisi (dictée multi-phrases)").performTextReplacement("Facture 300 EUR")
        // Read before the click, so the draft's createdAtMs must fall between this time and the
        // one read at the assertion.
        val savedFrom = System.currentTimeMillis()
        click("Enregistrer en brouillon hors-ligne (0)")
        waitForToast("(1 en attente)")
        node("Enregistrer en brouillon hors-ligne (1)").assertIsDisplayed()
        assertEquals("TN", state.offlineDrafts.single().country)
        assertTrue(state.offlineDrafts.single().createdAtMs in savedFrom..System.currentTimeMillis())
    }
}
