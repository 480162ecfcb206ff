/*
 * Holds the whole Pocket screen state as one immutable PocketUiState in a StateFlow, and turns
 * each UI action into a change of that state. Quick actions copy the state at once; network
 * actions launch in viewModelScope, call IxdaniaApiClient, and fold the returned Result back into
 * the state with copy. OfflineQueueStore keeps the account binding, the offline drafts and the
 * device sender id, and the draft list is re-read from it after every change. Image flows run OCR
 * first and then chain into the firewall audit or QR verification. Toasts use statusToast plus a
 * toastId that rises on each new message.
 */
package com.ixdania.pocket.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixdania.pocket.data.CanonicalPricingCatalog
import com.ixdania.pocket.data.InboundSharePayload
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.OfflineDraft
import com.ixdania.pocket.data.OfflineQueueStore
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.data.IxdaniaApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so that OCR and QR decoding can reach the Application through
 * getApplication.
 */
class PocketViewModel(application: Application) : AndroidViewModel(application) {
    // The stored subscriber key is applied before the queue store below is created.
    private val api = IxdaniaApiClient().apply {
        // Property initializers run top to bottom, so queueStore is not assigned yet at this
        // point; a separate OfflineQueueStore instance reads the saved key instead.
        subscriberApiKey = OfflineQueueStore(application).getAccountApiKey()
    }
    /**
     * The single store used for all later reads and writes; every draft change is followed by
     * listDrafts so the UI list matches what is persisted.
     */
    private val queueStore = OfflineQueueStore(application)

    /**
     * The first state is seeded from persisted values; the tier list is loaded for "TN" until
     * selectCountry replaces it with the chosen country's tiers.
     */
    private val _uiState = MutableStateFlow(
        PocketUiState(
            offlineDrafts = queueStore.listDrafts(),
            tiers = CanonicalPricingCatalog.tiersForCountry("TN"),
            accountEmail = queueStore.getAccountEmail(),
            accountApiKey = queueStore.getAccountApiKey(),
        ),
    )
    /**
     * The UI only collects this read-only view; every change goes through this class's methods.
     */
    val uiState: StateFlow<PocketUiState> = _uiState.asStateFlow()

    init {
        // Silently refresh the saved account's plan on launch.
        val savedEmail = queueStore.getAccountEmail()
        // With no saved email, no account request is made at launch.
        if (savedEmail.isNotBlank()) {
            // Silent mode updates the tier label and paid flag on success but shows no toast, and
            // does nothing on failure.
            refreshAccountStatus(savedEmail, silent = true)
        }
    }

    /** Stores the account email and API key, then refreshes the account status. */
    fun saveAccountBinding(email: String, apiKey: String) {
        // Trimmed values are used everywhere below, so the store, the client and the UI state all
        // hold the same strings.
        val cleanEmail = email.trim()
        val cleanKey = apiKey.trim()
        queueStore.saveAccountBinding(cleanEmail, cleanKey)
        // The client gets the new key before the status refresh below is launched.
        api.subscriberApiKey = cleanKey
        _uiState.update {
            it.copy(
                accountEmail = cleanEmail,
                accountApiKey = cleanKey,
            )
        }
        // Not silent: success shows the connected plan, while failure still keeps the local
        // binding and only reports that it was linked locally.
        refreshAccountStatus(cleanEmail, silent = false)
    }

    /**
     * Shared by the launch refresh and saveAccountBinding; the silent flag decides only whether a
     * toast is shown, never whether the plan fields are updated.
     */
    private fun refreshAccountStatus(email: String, silent: Boolean) {
        viewModelScope.launch {
            api.fetchAccountStatus(email).onSuccess { status ->
                _uiState.update {
                    it.copy(
                        accountTierLabel = status.label,
                        accountIsPaid = status.isPaid,
                        statusToast = if (silent) it.statusToast
                        else "Compte connecté : ${status.label}",
                        toastId = it.toastId + if (silent) 0 else 1,
                    )
                }
            }.onFailure {
                // A silent failure leaves the state untouched.
                if (!silent) showToast("Compte lié localement ($email).")
            }
        }
    }

    /**
     * Clears the persisted binding, the client key and all four account fields together, so no
     * stale plan label or paid flag survives the logout.
     */
    fun clearAccountBinding() {
        queueStore.clearAccountBinding()
        api.subscriberApiKey = ""
        _uiState.update {
            it.copy(
                accountEmail = "",
                accountApiKey = "",
                accountTierLabel = "",
                accountIsPaid = false,
                statusToast = "Compte déconnecté.",
                toastId = it.toastId + 1,
            )
        }
    }

    /**
     * Raising toastId makes even a repeat of the same text count as a new message for the UI.
     */
    private fun showToast(message: String) {
        _uiState.update { it.copy(statusToast = message, toastId = it.toastId + 1) }
    }

    fun clearToast() {
        // Only the text is cleared; toastId keeps its value, so the next message still gets a
        // higher id.
        _uiState.update { it.copy(statusToast = null) }
    }

    fun selectTab(tab: PocketTab) {
        _uiState.update { it.copy(activeTab = tab) }
    }

    fun selectCountry(country: String) {
        val normalized = country.uppercase()
        // The language follows the country on each change, overriding any earlier selectLanguage
        // choice: "sa" becomes "SA" and "ar", "it" gives "it", and any other code, "TN" included,
        // gives "fr".
        val defaultLang = when (normalized) {
            "AE", "EG", "SA" -> "ar"
            "IT" -> "it"
            else -> "fr"
        }
        // A buyer country equal to the new seller country is dropped: seller TN with buyer IT,
        // then selecting IT, leaves the buyer null.
        _uiState.update {
            it.copy(
                selectedCountry = normalized,
                selectedBuyerCountry = if (it.selectedBuyerCountry == normalized) null else it.selectedBuyerCountry,
                selectedLanguage = defaultLang,
                tiers = CanonicalPricingCatalog.tiersForCountry(normalized),
            )
        }
    }

    fun selectBuyerCountry(buyerCountry: String?) {
        // Null, blank, or the same code as the current seller country all end as null; "it" is
        // stored as "IT".
        val clean = buyerCountry?.uppercase()?.takeIf { it.isNotBlank() && it != _uiState.value.selectedCountry }
        _uiState.update { it.copy(selectedBuyerCountry = clean) }
    }

    fun selectLanguage(lang: String) {
        // Language codes are kept lowercase so "AR" and "ar" are the same choice.
        _uiState.update { it.copy(selectedLanguage = lang.lowercase()) }
    }

    fun updateScanInput(text: String) {
        // Editing the text clears any earlier scan error.
        _uiState.update { it.copy(scanInput = text, scanError = null) }
    }

    fun clearScanInput() {
        _uiState.update { it.copy(scanInput = "", scanError = null) }
    }

    /**
     * Blank dictation returns before any state change, so no toast is shown for it.
     */
    fun applyVoiceDictation(spokenText: String) {
        val clean = spokenText.trim()
        if (clean.isEmpty()) return
        _uiState.update { state ->
            val current = state.scanInput.trim()
            // Dictation replaces an empty field or the placeholder text and otherwise appends with
            // one space: "Café 12" plus "TVA 19" gives "Café 12 TVA 19".
            val merged = if (current.isEmpty() || current == PocketUiState.DEFAULT_SCAN_PLACEHOLDER) {
                clean
            } else {
                "$current $clean"
            }
            state.copy(
                scanInput = merged,
                scanError = null,
                statusToast = "Dictée ajoutée. Continuez à dicter ou appuyez sur Générer XML & QR.",
                toastId = state.toastId + 1,
            )
        }
    }

    /**
     * Returns the recognised text paired with a label naming the engine that produced it, which
     * callers show in banners and toasts.
     */
    private suspend fun runSmartHybridOcr(uri: Uri): Result<Pair<String, String>> {
        val app = getApplication<Application>()
        // A file that cannot be turned into a bitmap fails at once, before any OCR is tried.
        val bitmap = OcrAndQrHelper.loadInvoiceBitmap(app, uri)
            ?: return Result.failure(IllegalStateException("Impossible d'ouvrir ce fichier image ou PDF."))
        val imageBase64 = OcrAndQrHelper.encodeBitmapToJpegBase64(bitmap)
        // getOrNull turns any remote failure into null, so a remote error falls through to
        // on-device OCR instead of ending the call.
        api.ocrImage(imageBase64, "image/jpeg").getOrNull()?.let { text ->
            return Result.success(text to "Vision OCR aligné")
        }
        // On-device recognition runs only when the remote service returned no text.
        val localOcr = OcrAndQrHelper.recognizeTextAlignedFromBitmap(bitmap)
        localOcr.getOrNull()?.let { text ->
            return Result.success(text to "OCR local aligné")
        }
        // When both engines fail, only the local error is returned; the remote error is dropped.
        return Result.failure(localOcr.exceptionOrNull()!!)
    }

    /**
     * On success the OCR text replaces scanInput rather than being merged, and nothing is
     * submitted; the user reviews it and then calls submitScanTalk.
     */
    fun processScannedImageForScanTalk(uri: Uri) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isOcrRunning = true, scanError = null)
            }
            runSmartHybridOcr(uri).onSuccess { (text, source) ->
                _uiState.update {
                    it.copy(
                        scanInput = text,
                        isOcrRunning = false,
                        statusToast = "$source réussi (${text.length} car.). Vérifiez puis générez.",
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isOcrRunning = false,
                        scanError = err.message ?: "Échec lecture OCR de la facture.",
                    )
                }
            }
        }
    }

    /**
     * The firewall variant shows a progress banner while OCR runs and, on success, starts the
     * audit with channel "android_pocket_scan".
     */
    fun processScannedImageForFirewall(uri: Uri) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    firewallSourceBanner = "Extraction OCR alignée de la facture...",
                    isFirewallLoading = true,
                    firewallError = null,
                )
            }
            // On failure the banner keeps its extraction text while firewallError reports the
            // problem.
            runSmartHybridOcr(uri).onSuccess { (text, source) ->
                _uiState.update {
                    // The text must be in firewallInput before the audit starts, because
                    // runFirewallAudit reads its input from the current state, not from an
                    // argument.
                    it.copy(
                        firewallInput = text,
                        isFirewallLoading = false,
                        firewallSourceBanner = "$source prêt — audit DTT en cours...",
                    )
                }
                // Chain straight into the audit once the OCR text is staged in the input.
                runFirewallAudit(channel = "android_pocket_scan")
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isFirewallLoading = false,
                        firewallError = err.message ?: "Échec lecture OCR.",
                    )
                }
            }
        }
    }

    /**
     * Decodes a QR code from the image, stores the token and verifies it in one go.
     */
    fun processScannedImageForQr(uri: Uri) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isQrLoading = true, qrError = null)
            }
            OcrAndQrHelper.scanQrCodeFromUri(getApplication(), uri).onSuccess { decodedUrl ->
                val cleanToken = ShareBridge.extractFiscLinkToken(decodedUrl) ?: decodedUrl.trim()
                _uiState.update {
                    // Loading is set false here and verifyQrToken sets it true again for the
                    // network check.
                    it.copy(isQrLoading = false, qrTokenInput = cleanToken)
                }
                verifyQrToken()
            }.onFailure { err ->
                _uiState.update {
                    it.copy(isQrLoading = false, qrError = err.message ?: "Aucun QR FiscLink détecté sur l'image.")
                }
            }
        }
    }

    /**
     * The state is read once, so the country, buyer country and language sent are those at the
     * moment of the tap, even if changed while the request runs.
     */
    fun submitScanTalk() {
        val state = _uiState.value
        val input = state.scanInput.trim()
        if (input.isEmpty()) {
            _uiState.update { it.copy(scanError = "Scannez, dictez ou saisissez un montant / libellé.") }
            return
        }
        viewModelScope.launch {
            // Any earlier Auto-Fix pack is cleared so it is not shown next to a new result.
            _uiState.update { it.copy(isScanLoading = true, scanError = null, autoFixPack = null) }
            val result = api.scanTalk(
                text = input,
                country = state.selectedCountry,
                buyerCountry = state.selectedBuyerCountry,
                language = state.selectedLanguage,
            )
            result.onSuccess { scan ->
                _uiState.update {
                    it.copy(
                        isScanLoading = false,
                        scanResult = scan,
                        qrTokenInput = scan.fiscLink.token.ifBlank { it.qrTokenInput },
                        statusToast = "Reçu ${scan.artifact.docRef} généré (mathématique vérifiée).",
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                queueStore.enqueueDraft(input, state.selectedCountry)
                _uiState.update {
                    it.copy(
                        isScanLoading = false,
                        scanError = "Réseau indisponible (${err.message}). Brouillon enregistré en file hors-ligne.",
                        offlineDrafts = queueStore.listDrafts(),
                        statusToast = "Brouillon enregistré hors-ligne (synchronisation auto au retour réseau).",
                        toastId = it.toastId + 1,
                    )
                }
            }
        }
    }

    /**
     * Works on the firewall text or the scan text according to the flag, and fails with a toast,
     * not a field error, when that text is empty.
     */
    fun runAutoFix(fromFirewallTab: Boolean = false) {
        val state = _uiState.value
        val input = if (fromFirewallTab) state.firewallInput.trim() else state.scanInput.trim()
        if (input.isEmpty()) {
            showToast("Saisissez ou scannez une facture avant d'exécuter l'Auto-Fix.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isAutoFixing = true, scanError = null, firewallError = null) }
            api.autoFixInvoice(
                text = input,
                country = state.selectedCountry,
                buyerCountry = state.selectedBuyerCountry,
                language = state.selectedLanguage,
            ).onSuccess { pack ->
                _uiState.update {
                    // Corrected text is written back only to the tab that asked for it, and only
                    // when non-blank; scanResult is replaced by the updated slip in both cases.
                    it.copy(
                        isAutoFixing = false,
                        autoFixPack = pack,
                        scanInput = if (!fromFirewallTab && pack.correctedText.isNotBlank()) pack.correctedText else it.scanInput,
                        firewallInput = if (fromFirewallTab && pack.correctedText.isNotBlank()) pack.correctedText else it.firewallInput,
                        scanResult = pack.updatedSlip,
                        qrTokenInput = pack.updatedSlip.fiscLink.token.ifBlank { it.qrTokenInput },
                        statusToast = "✓ ${pack.fixesAppliedCount} correction(s) appliquée(s) + Pack Bilatéral (${pack.corridor}) prêt.",
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isAutoFixing = false, statusToast = "Erreur Auto-Fix : ${err.message}", toastId = it.toastId + 1) }
            }
        }
    }

    /**
     * Queues the current scan text by hand, with the same blank check as submitScanTalk but
     * without any network call.
     */
    fun saveCurrentToOfflineQueue() {
        val state = _uiState.value
        if (state.scanInput.isBlank()) {
            showToast("Saisissez ou scannez une facture avant d'enregistrer un brouillon.")
            return
        }
        // Passed as typed; enqueueDraft trims it, so the queued text matches what submitScanTalk sends.
        queueStore.enqueueDraft(state.scanInput, state.selectedCountry)
        // The count is read after the enqueue, so it includes the new draft: two waiting before
        // gives "3 en attente".
        val count = queueStore.listDrafts().size
        _uiState.update {
            it.copy(
                offlineDrafts = queueStore.listDrafts(),
                statusToast = "Brouillon enregistré en file hors-ligne ($count en attente).",
                toastId = it.toastId + 1,
            )
        }
    }

    fun updateFirewallInput(text: String) {
        _uiState.update { it.copy(firewallInput = text, firewallError = null) }
    }

    /** Handles content shared from other apps (WhatsApp, Telegram...). */
    fun handleInboundShare(payload: InboundSharePayload) {
        // A detected FiscLink token wins over an image and text: the QR tab opens and the token is
        // verified at once.
        if (!payload.detectedFiscLinkToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    activeTab = PocketTab.FISCLINK_QR,
                    qrTokenInput = payload.detectedFiscLinkToken,
                    statusToast = "Jeton FiscLink reçu via partage — vérification en cours...",
                    toastId = it.toastId + 1,
                )
            }
            verifyQrToken()
            return
        }
        // With an image and no token, the firewall tab opens and OCR runs before the audit.
        if (payload.imageUri != null) {
            _uiState.update {
                it.copy(
                    activeTab = PocketTab.FIREWALL,
                    firewallFilename = payload.filename,
                    firewallSourceBanner = "Photo reçue (${payload.filename}) — lecture OCR sur l'appareil...",
                    isFirewallLoading = true,
                    firewallError = null,
                )
            }
            viewModelScope.launch {
                runSmartHybridOcr(payload.imageUri).onSuccess { (text, source) ->
                    val merged = if (payload.textContent.isBlank()) text else "${payload.textContent}\n$text"
                    _uiState.update {
                        it.copy(
                            firewallInput = merged,
                            isFirewallLoading = false,
                            firewallSourceBanner = "$source (${payload.filename})",
                        )
                    }
                    // The audit is tagged with the app the share came from.
                    runFirewallAudit(payload.sourceChannel)
                }.onFailure { err ->
                    _uiState.update {
                        it.copy(
                            isFirewallLoading = false,
                            firewallError = "OCR photo impossible (${err.message}). Collez ou saisissez le texte.",
                        )
                    }
                }
            }
            return
        }
        // Text-only share (e.g. pasted invoice from WhatsApp)
        _uiState.update {
            // Text-only shares go straight to the audit; blank shared text makes runFirewallAudit
            // set its empty-input error instead.
            it.copy(
                activeTab = PocketTab.FIREWALL,
                firewallInput = payload.textContent,
                firewallFilename = payload.filename,
                firewallSourceBanner = "Reçu via ${payload.sourceChannel} (${payload.filename})",
                firewallError = null,
            )
        }
        runFirewallAudit(payload.sourceChannel)
    }

    /** Runs the firewall audit on the current firewall input. */
    fun runFirewallAudit(channel: String = "android_pocket") {
        // Input and filename come from one state snapshot taken before launch.
        val state = _uiState.value
        val input = state.firewallInput.trim()
        if (input.isEmpty()) {
            _uiState.update {
                it.copy(firewallError = "Collez ou partagez une facture depuis WhatsApp ou Telegram.")
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isFirewallLoading = true, firewallError = null) }
            api.firewallAudit(
                text = input,
                filename = state.firewallFilename,
                senderKey = queueStore.getOrCreateDeviceSenderId(),
                channel = channel,
            ).onSuccess { audit ->
                _uiState.update {
                    it.copy(
                        isFirewallLoading = false,
                        firewallResult = audit,
                        statusToast = if (audit.paywalled) {
                            "Quota essai gratuit atteint (${audit.freeLimit} docs). Passez au forfait Solo."
                        } else {
                            "Audit ${audit.corridorLabel} terminé — économie RAS: ${audit.whtSavedFormatted}."
                        },
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    // On failure the previous audit result stays in the state.
                    it.copy(isFirewallLoading = false, firewallError = "Erreur Pare-Feu: ${err.message}")
                }
            }
        }
    }

    fun updateQrTokenInput(token: String) {
        _uiState.update { it.copy(qrTokenInput = token, qrError = null) }
    }

    /**
     * Verifies whatever token is in the QR field; the scan, share and manual paths all end here.
     */
    fun verifyQrToken() {
        val token = _uiState.value.qrTokenInput.trim()
        // An empty field gives a hint and no network request.
        if (token.isEmpty()) {
            _uiState.update { it.copy(qrError = "Scannez un QR FiscLink ou collez un jeton (vmp1....).") }
            return
        }
        viewModelScope.launch {
            // isQrLoading also serves as the busy flag while a token is being verified.
            _uiState.update { it.copy(isQrLoading = true, qrError = null) }
            api.verifyQr(token).onSuccess { result ->
                _uiState.update {
                    it.copy(
                        isQrLoading = false,
                        qrResult = result,
                        statusToast = if (result.valid) "Sceau FiscLink authentique vérifié." else "Jeton FiscLink invalide.",
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isQrLoading = false, qrError = "Erreur vérification: ${err.message}") }
            }
        }
    }

    /**
     * Sends a queued draft with only its text and country; no buyer country or language is passed.
     */
    fun syncOfflineDraft(draft: OfflineDraft) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingQueue = true) }
            api.scanTalk(draft.text, draft.country).onSuccess { result ->
                queueStore.removeDraft(draft.id)
                _uiState.update {
                    it.copy(
                        isSyncingQueue = false,
                        offlineDrafts = queueStore.listDrafts(),
                        scanResult = result,
                        activeTab = PocketTab.SCAN_TALK,
                        statusToast = "Brouillon synchronisé : ${result.artifact.docRef}",
                        toastId = it.toastId + 1,
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isSyncingQueue = false,
                        statusToast = "Échec synchronisation: ${err.message}",
                        toastId = it.toastId + 1,
                    )
                }
            }
        }
    }

    /**
     * Removes the draft and re-reads the list, so the UI shows the store's contents after the
     * removal.
     */
    fun deleteOfflineDraft(id: String) {
        queueStore.removeDraft(id)
        _uiState.update {
            it.copy(offlineDrafts = queueStore.listDrafts(), statusToast = "Brouillon supprimé.", toastId = it.toastId + 1)
        }
    }

    /**
     * Called with no arguments it asks about 45 invoices a month with cross-border trade, for the
     * country selected when called.
     */
    fun check2027Readiness(monthlyInvoices: Int = 45, hasCrossBorder: Boolean = true) {
        val country = _uiState.value.selectedCountry
        viewModelScope.launch {
            _uiState.update { it.copy(isReadinessLoading = true) }
            api.readiness2027(country, monthlyInvoices, hasCrossBorder).onSuccess { readiness ->
                _uiState.update { it.copy(isReadinessLoading = false, readinessResult = readiness) }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isReadinessLoading = false,
                        statusToast = "Diagnostic indisponible: ${err.message}",
                        toastId = it.toastId + 1,
                    )
                }
            }
        }
    }
}
