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
import androidx.core.content.ContextCompat
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketViewModel
import com.ixdania.pocket.ui.screens.PocketStudioScreen
import com.ixdania.pocket.ui.theme.IxdaNiaPocketTheme

/**
 * Hosts the web studio screen and routes shares, camera, picker, voice and web media permission
 * results into the view model.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: PocketViewModel by viewModels()
    /**
     * TakePicture only reports success, so the target URI is remembered here to know where the
     * photo was written.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Result callbacks carry no mode, so the requested mode is kept here; the default "OCR" falls
     * into the ScanTalk branches.
     */
    private var pendingCameraMode: String = "OCR"

    // ── File upload WebView ─────────────────────────────────────────────────
    private var webFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A cancelled picker yields an empty list, so the page still gets an answer; the callback is
     * then cleared so it is answered only once.
     */
    private val webFileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> webFileCallback?.onReceiveValue(uris.toTypedArray()); webFileCallback = null }

    private var pendingWebPermission: android.webkit.PermissionRequest? = null
    private val webMediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val req = pendingWebPermission ?: return@registerForActivityResult
        // Cleared before answering so a later result cannot act on a request that was already
        // resolved.
        pendingWebPermission = null
        // One granted OS permission is enough to grant every resource the page asked for; only
        // refusing all of them denies it.
        if (grants.values.any { it }) req.grant(req.resources) else req.deny()
    }

    private val voiceLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the top candidate is used; a blank result leaves the dictation untouched.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                viewModel.applyVoiceDictation(spoken)
            }
        }
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = pendingCameraUri
        if (success && uri != null) {
            if (pendingCameraMode == "QR") {
                viewModel.processScannedImageForQr(uri)
            } else {
                viewModel.processScannedImageForScanTalk(uri)
            }
        }
    }

    private val pickDocumentOrImageLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Only this path routes "FIREWALL"; the camera result treats any mode other than "QR"
            // as ScanTalk.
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
     * If the camera permission is refused, the user picks an existing image or PDF instead, under
     * the same pending mode.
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
        handleIncomingIntent(intent)

        setContent {
            IxdaNiaPocketTheme {
                PocketStudioScreen(
                    pocketStudioUrl = "https://studio.example/pocket-studio/",
                    onPocketFilePick = { callback, mimeTypes ->
                        webFileCallback?.onReceiveValue(null)
                        webFileCallback = callback
                        webFileChooserLauncher.launch(mimeTypes)
                    },
                    onWebMediaPermissionRequest = { request ->
                        val needed = buildList {
                            // Only audio and video capture map to OS permissions; other requested
                            // resources add nothing to the list.
                            if (request.resources.contains(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED
                            ) add(Manifest.permission.RECORD_AUDIO)
                            if (request.resources.contains(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED
                            ) add(Manifest.permission.CAMERA)
                        }
                        if (needed.isEmpty()) {
                            // Every needed OS permission is already held, so the page is granted
                            // without a prompt.
                            request.grant(request.resources)
                        } else {
                            pendingWebPermission = request
                            webMediaPermissionLauncher.launch(needed.toTypedArray())
                        }
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updated so later reads of the intent see the newest share, not the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val payload = ShareBridge.parseInboundIntent(this, intent) ?: return
        viewModel.handleInboundShare(payload)
    }

    private fun startCameraCapture(mode: String) {
        pendingCameraMode = mode
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) launchCameraNow(mode)
        else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun launchCameraNow(mode: String) {
        pendingCameraMode = mode
        val uri = OcrAndQrHelper.createCameraCaptureUri(this)
        pendingCameraUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun launchVoiceRecognizer() {
        val state = viewModel.uiState.value
        // Unknown or unset languages fall back to French, e.g. "de" listens as "fr-FR".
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
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Durées de silence et d'écoute minimale du moteur vocal.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 6000L)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Parlez calmement (montant, client, MF/P.IVA)…")
        }
        try {
            voiceLauncher.launch(intent)
        } catch (_: Exception) {
            viewModel.updateScanInput(state.scanInput)
        }
    }
}
