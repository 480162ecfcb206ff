/*
 * Connects Android system results to PocketViewModel and draws a four-tab Compose scaffold from
 * that view model's state. These results are share intents, camera captures, picked documents,
 * speech recognition, and WebView file and media permission requests. The composable's callbacks
 * call activity methods. Those methods first write pendingCameraMode and then launch a contract
 * registered at construction. Each result callback reads pendingCameraMode, plus pendingCameraUri
 * for the camera, to choose which view model processor receives the image. Because this routing
 * state lives in activity fields, it must be set before each launch.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.ixdania.pocket

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketStrings
import com.ixdania.pocket.ui.PocketTab
import com.ixdania.pocket.ui.PocketViewModel
import com.ixdania.pocket.ui.screens.FiscLinkQrScreen
import com.ixdania.pocket.ui.screens.QueueAndPlansScreen
import com.ixdania.pocket.ui.screens.ScanTalkScreen
import com.ixdania.pocket.ui.screens.ShareFirewallScreen
import com.ixdania.pocket.ui.theme.IxdaNiaPocketTheme
import com.ixdania.pocket.ui.theme.brandTeal
import com.ixdania.pocket.ui.theme.daylightCanvas
import com.ixdania.pocket.ui.theme.daylightSurface
import com.ixdania.pocket.ui.theme.inkSecondary

/**
 * Hosts IxdaNiaPocketApp, the app's root screen, and routes shares, camera, picker, voice and web
 * media permission results into the view model.
 */
class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance is shared by the activity and the
     * composable and outlives configuration changes.
     */
    private val viewModel: PocketViewModel by viewModels()
    /**
     * TakePicture reports only a success flag, so the output location handed to it is kept here
     * for the result callback to read.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Routing key read by the camera, picker and permission callbacks; the shown callers set
     * "OCR", "QR" or "FIREWALL".
     */
    private var pendingCameraMode: String = "OCR"

    // ── File upload WebView ─────────────────────────────────────────────────
    private var webFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Forwards the chosen documents to the stored WebView callback and then clears it, so each
     * request is answered once; a cancelled chooser yields an empty list, passed on as an empty
     * array.
     */
    private val webFileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> webFileCallback?.onReceiveValue(uris.toTypedArray()); webFileCallback = null }

    /**
     * WebView media request waiting on the runtime permission dialog.
     */
    private var pendingWebPermission: android.webkit.PermissionRequest? = null
    private val webMediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val req = pendingWebPermission ?: return@registerForActivityResult
        // Cleared before answering so a later result cannot reuse this request.
        pendingWebPermission = null
        // One granted permission is enough to grant every requested resource; for example, camera
        // granted with microphone denied still grants the full req.resources, and only all-denied
        // leads to deny().
        if (grants.values.any { it }) req.grant(req.resources) else req.deny()
    }

    private val voiceLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Takes only the recognizer's first, highest-ranked candidate.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            // Cancelled, empty or blank recognition leaves the view model untouched.
            if (!spoken.isNullOrBlank()) {
                viewModel.applyVoiceDictation(spoken)
            }
        }
    }

    /**
     * Capture results go to the QR processor only for mode "QR"; every other mode, including
     * "OCR", goes to the ScanTalk processor.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = pendingCameraUri
        // The URI is checked as well, since a failed or cancelled capture may still have left
        // pendingCameraUri set.
        if (success && uri != null) {
            if (pendingCameraMode == "QR") {
                viewModel.processScannedImageForQr(uri)
            } else {
                viewModel.processScannedImageForScanTalk(uri)
            }
        }
    }

    /**
     * Also serves as the fallback when camera permission is denied, so it must route every mode
     * that startCameraCapture can set.
     */
    private val pickDocumentOrImageLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // For example, "FIREWALL" from onPickFirewallDoc reaches the firewall processor, while
            // "OCR" or any unrecognised mode reaches ScanTalk; a null URI from a cancelled picker
            // does nothing.
            when (pendingCameraMode) {
                "QR" ->
                    viewModel.processScannedImageForQr(uri)
                "FIREWALL" ->
                    viewModel.processScannedImageForFirewall(uri)
                else ->
                    viewModel.processScannedImageForScanTalk(uri)
            }
        }
    }

    /**
     * Denial falls back to picking an image or PDF in the same mode, so a refused QR capture still
     * ends in the QR branch of the picker callback.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) launchCameraNow(pendingCameraMode)
        else pickDocumentOrImageLauncher.launch(arrayOf("image/*", "application/pdf"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles a share that started the activity, before the UI is composed.
        handleIncomingIntent(intent)

        // Each lambda binds its mode string, so the composable never deals with routing keys.
        setContent {
            IxdaNiaPocketTheme {
                IxdaNiaPocketApp(
                    viewModel = viewModel,
                    onStartVoiceDictation = ::launchVoiceRecognizer,
                    onStartCameraOcr = { startCameraCapture("OCR") },
                    onPickGalleryOcr = { pickDocumentOrImage("OCR") },
                    onPickFirewallDoc = { pickDocumentOrImage("FIREWALL") },
                    onStartCameraQr = { startCameraCapture("QR") },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent calls pointing at the newest share
        // rather than the launching one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // A null payload means the intent carries nothing ShareBridge recognises, so it is
        // ignored.
        val payload = ShareBridge.parseInboundIntent(this, intent) ?: return
        viewModel.handleInboundShare(payload)
    }

    private fun startCameraCapture(mode: String) {
        // Set before the permission check because the permission callback reads the mode from this
        // field rather than receiving it.
        pendingCameraMode = mode
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) launchCameraNow(mode)
        else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun launchCameraNow(mode: String) {
        pendingCameraMode = mode
        // A fresh output URI is created for each capture and stored before launching so the result
        // callback can find the file.
        val uri = OcrAndQrHelper.createCameraCaptureUri(this)
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun pickDocumentOrImage(mode: String) {
        // Set first so the picker callback routes the chosen file to the right processor.
        pendingCameraMode = mode
        pickDocumentOrImageLauncher.launch(arrayOf("image/*", "application/pdf"))
    }

    private fun launchVoiceRecognizer() {
        // State is read once at launch time; for example, "it" becomes "it-IT", and any other or
        // unset language falls back to "fr-FR".
        val state = viewModel.uiState.value
        val localeTag = when (state.selectedLanguage) {
            "ar" -> "ar-TN"
            "it" -> "it-IT"
            "en" -> "en-US"
            else -> "fr-FR"
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, localeTag)
            // Partial results are requested, but the callback reads only the final EXTRA_RESULTS
            // list.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Durées de silence et d'écoute minimale du moteur vocal.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 6000L)
            // Shown by the recognizer's own UI in French whatever the selected language.
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Parlez calmement (montant, client, MF/P.IVA)…")
        }
        // launch throws when no activity can handle speech recognition.
        try {
            voiceLauncher.launch(intent)
        } catch (_: Exception) {
            // On failure the current scanInput is sent back to the view model unchanged, instead
            // of letting the exception propagate.
            viewModel.updateScanInput(state.scanInput)
        }
    }
}

/**
 * Root composable: picks strings and layout direction from the selected language, shows pending
 * toasts as snackbars, and renders one screen per active tab with callbacks into the view model or
 * the activity.
 */
@Composable
fun IxdaNiaPocketApp(
    viewModel: PocketViewModel,
    onStartVoiceDictation: () -> Unit,
    onStartCameraOcr: () -> Unit,
    onPickGalleryOcr: () -> Unit,
    onPickFirewallDoc: () -> Unit,
    onStartCameraQr: () -> Unit
) {
    // Recomposes on every uiState emission, so tab, language and toast changes take effect
    // immediately.
    val state by viewModel.uiState.collectAsState()
    val copy = PocketStrings.forLang(state.selectedLanguage)
    // Right-to-left languages flip the whole layout
    val layoutDirection = if (copy.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Remembered so an in-progress snackbar survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each new toast id shows the pending status message once, then clears it
    LaunchedEffect(state.toastId) {
        val toast = state.statusToast
        if (!toast.isNullOrBlank()) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearToast
            // runs only afterwards; if toastId changes first, this effect is cancelled and
            // restarted, and the old toast is never cleared here.
            snackbarHostState.showSnackbar(message = toast, duration = SnackbarDuration.Short)
            viewModel.clearToast()
        }
    }

    // Wrapping the whole Scaffold mirrors the bars as well as the screen content.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                text = "IxdaNia Pocket",
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp
                            )
                            Text(
                                text = copy.badgeMain,
                                color = inkSecondary,
                                fontSize = 11.sp
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = daylightSurface,
                        titleContentColor = brandTeal
                    )
                )
            },
            bottomBar = {
                NavigationBar(
                    containerColor = daylightSurface
                ) {
                    // Clicks only ask the view model to change tab; the highlight and screen
                    // follow once the new state is collected.
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.SCAN_TALK,
                        onClick = { viewModel.selectTab(PocketTab.SCAN_TALK) },
                        icon = { Text("01") },
                        label = { Text(copy.tabScan, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.FIREWALL,
                        onClick = { viewModel.selectTab(PocketTab.FIREWALL) },
                        icon = { Text("02") },
                        label = { Text(copy.tabDtt, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.FISCLINK_QR,
                        onClick = { viewModel.selectTab(PocketTab.FISCLINK_QR) },
                        icon = { Text("03") },
                        label = { Text(copy.tabFiscLink, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.PLANS_QUEUE,
                        onClick = { viewModel.selectTab(PocketTab.PLANS_QUEUE) },
                        icon = { Text("04") },
                        label = { Text(copy.tabAccount, fontSize = 11.sp) }
                    )
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState) { data ->
                    Snackbar { Text(data.visuals.message) }
                }
            },
            containerColor = daylightCanvas
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the active tab's screen is composed, so the other screens hold no
                // composition state between switches.
                when (state.activeTab) {
                    // runAutoFix receives false from this screen and true from the firewall
                    // screen, which tells the view model where the request came from.
                    PocketTab.SCAN_TALK -> ScanTalkScreen(
                        state = state,
                        copy = copy,
                        onSelectCountry = viewModel::selectCountry,
                        onSelectBuyerCountry = viewModel::selectBuyerCountry,
                        onSelectLanguage = viewModel::selectLanguage,
                        onInputChange = viewModel::updateScanInput,
                        onClearInput = viewModel::clearScanInput,
                        onStartCameraOcr = onStartCameraOcr,
                        onPickGalleryOcr = onPickGalleryOcr,
                        onStartVoiceDictation = onStartVoiceDictation,
                        onSubmit = viewModel::submitScanTalk,
                        onAutoFix = { viewModel.runAutoFix(false) },
                        onSaveOffline = viewModel::saveCurrentToOfflineQueue
                    )
                    // Document picking goes through the activity with mode "FIREWALL", and results
                    // reach processScannedImageForFirewall.
                    PocketTab.FIREWALL -> ShareFirewallScreen(
                        state = state,
                        copy = copy,
                        onInputChange = viewModel::updateFirewallInput,
                        onPickDocument = onPickFirewallDoc,
                        onRunAudit = { viewModel.runFirewallAudit() },
                        onAutoFix = { viewModel.runAutoFix(true) }
                    )
                    // Camera QR scanning runs through the activity's capture flow in mode "QR",
                    // and results reach processScannedImageForQr.
                    PocketTab.FISCLINK_QR -> FiscLinkQrScreen(
                        state = state,
                        copy = copy,
                        onTokenChange = viewModel::updateQrTokenInput,
                        onScanCameraQr = onStartCameraQr,
                        onVerify = viewModel::verifyQrToken
                    )
                    // The readiness button is wired to check2027Readiness.
                    PocketTab.PLANS_QUEUE -> QueueAndPlansScreen(
                        state = state,
                        copy = copy,
                        onSaveAccount = viewModel::saveAccountBinding,
                        onClearAccount = viewModel::clearAccountBinding,
                        onSyncDraft = viewModel::syncOfflineDraft,
                        onDeleteDraft = viewModel::deleteOfflineDraft,
                        onRunReadinessCheck = { viewModel.check2027Readiness() }
                    )
                }
            }
        }
    }
}
