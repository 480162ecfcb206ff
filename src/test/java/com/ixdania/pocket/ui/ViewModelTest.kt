/*
 * Builds the view model on the test application and points it at an API through the pocket.api.url
 * system property, which is set before construction. Background results reach the state through
 * the main looper, so await idles that looper while polling the state flow. toastId rises by one
 * per status toast here, so its exact value shows which actions raised one.
 */
package com.ixdania.pocket.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixdania.pocket.data.OfflineQueueStore
import com.ixdania.pocket.stubs.PocketApiServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * [PocketViewModel]'s error branches: blank inputs stop before any call, a failed scan-talk
 * queues a draft, and the launch refresh of a saved account stays silent. The API is the
 * stand-in from stubs/ or a closed loopback port.
 */
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A port the system just handed out and closed again at once, so nothing should be listening
     * and calls fail fast without any network.
     */
    private val unreachable = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @After
    fun clearApiUrl() {
        // Cleared so that a URL set by one test does not reach the next view model.
        System.clearProperty("pocket.api.url")
    }

    @Test
    fun blankInputsGiveErrorsWithoutStartingWork() {
        System.setProperty("pocket.api.url", unreachable)
        val vm = PocketViewModel(app)
        vm.updateScanInput("  \n ")
        vm.submitScanTalk()
        vm.updateFirewallInput(" ")
        vm.runFirewallAudit()
        vm.updateQrTokenInput("\t")
        vm.verifyQrToken()
        var state = vm.uiState.value
        assertNotNull(state.scanError)
        assertNotNull(state.firewallError)
        assertNotNull(state.qrError)
        assertFalse(state.isScanLoading || state.isFirewallLoading || state.isQrLoading)
        // All three blank-input errors land in their own error fields, and none of them raises a
        // toast.
        assertEquals(0L, state.toastId)

        // Auto-fix does not stay running and raises the first toast.
        vm.runAutoFix()
        state = vm.uiState.value
        assertFalse(state.isAutoFixing)
        assertEquals(1L, state.toastId)
        val autoFixToast = state.statusToast
        assertNotNull(autoFixToast)

        vm.saveCurrentToOfflineQueue()
        // Idling the main looper lets any work the save posted run before the state and the
        // on-disk queue are read.
        shadowOf(Looper.getMainLooper()).idle()
        state = vm.uiState.value
        assertEquals(2L, state.toastId)
        assertTrue(state.statusToast != null && state.statusToast != autoFixToast)
        assertTrue(state.offlineDrafts.isEmpty())
        assertTrue(OfflineQueueStore(app).listDrafts().isEmpty())
    }

    @Test
    fun failedScanTalkQueuesTheDraftWithTheSellerCountry() {
        System.setProperty("pocket.api.url", unreachable)
        val vm = PocketViewModel(app)
        // The lower-case seller code comes back upper-case in the draft, and the padded input is
        // stored trimmed.
        vm.selectCountry("ma")
        vm.selectBuyerCountry("FR")
        vm.updateScanInput("  Facture conseil 5000 MAD ICE 001234567000089  ")
        vm.submitScanTalk()
        val state = vm.await { it.scanError != null }
        assertFalse(state.isScanLoading)
        assertTrue(state.scanError, state.scanError!!.contains("Brouillon enregistré"))
        val draft = state.offlineDrafts.single()
        assertEquals("Facture conseil 5000 MAD ICE 001234567000089", draft.text)
        assertEquals("MA", draft.country)
        assertEquals(state.offlineDrafts, OfflineQueueStore(app).listDrafts())
        assertEquals(1L, state.toastId)
        assertNull(state.scanResult)
    }

    @Test
    fun launchRefreshOfASavedAccountRaisesNoToast() {
        // Saved before construction, so the view model shows the e-mail at once and refreshes the
        // account by itself.
        OfflineQueueStore(app).saveAccountBinding("compta@exemple.tn", "key-1")
        val server = PocketApiServer().start()
        try {
            System.setProperty("pocket.api.url", server.baseUrl)
            val vm = PocketViewModel(app)
            assertEquals("compta@exemple.tn", vm.uiState.value.accountEmail)
            val state = vm.await { it.accountTierLabel.isNotEmpty() }
            assertFalse(state.accountIsPaid)
            assertNull(state.statusToast)
            assertEquals(0L, state.toastId)
        } finally {
            server.stop()
        }

        // With the server unreachable, the launch refresh gets half a second of looper turns to
        // fail. It must stay silent and leave the tier label empty, while an explicit save still
        // toasts with the e-mail.
        System.setProperty("pocket.api.url", unreachable)
        val offline = PocketViewModel(app)
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertNull(offline.uiState.value.statusToast)
        assertEquals(0L, offline.uiState.value.toastId)
        assertEquals("", offline.uiState.value.accountTierLabel)
        offline.saveAccountBinding("compta@exemple.tn", "key-1")
        assertTrue(offline.await { it.toastId == 1L }.statusToast!!.contains("compta@exemple.tn"))
    }

    /**
     * Polls every 5 ms for up to 20 s and idles the main looper on each turn so posted updates
     * land. On timeout, check throws with the last state in its message.
     */
    private fun PocketViewModel.await(done: (PocketUiState) -> Boolean): PocketUiState {
        val end = System.currentTimeMillis() + 20_000
        while (!done(uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out in state ${uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return uiState.value
    }
}
