package com.ixdania.pocket.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Camera and picker files, OCR on the device and FiscLink QR codes. Files live in the app's cache
 * (camera/ and exports/, the folders of @xml/file_paths) and leave the app as FileProvider URIs.
 */
object OcrAndQrHelper {

    /** A new empty image file in the cache, as a content URI the camera app can write to. */
    fun createCameraCaptureUri(context: Context): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "invoice_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** The picture behind the URI; for a PDF, its first page rendered. Null when it can't be opened. */
    suspend fun loadInvoiceBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val isPdf = resolver.getType(uri) == "application/pdf" ||
                uri.lastPathSegment.orEmpty().endsWith(".pdf", ignoreCase = true)
            if (isPdf) {
                resolver.openFileDescriptor(uri, "r")?.use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        renderer.openPage(0).use { page ->
                            // Twice the page's point size, on white, so small print stays legible.
                            val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bitmap
                        }
                    }
                }
            } else {
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        } catch (_: Exception) {
            null
        }
    }

    /** JPEG, Base64 without line breaks, as the API's ocr-image takes it. */
    fun encodeBitmapToJpegBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * On-device OCR (ML Kit). The words are re-aligned: grouped into rows by their vertical
     * position, rows top to bottom, each row left to right, so that invoice columns stay on one
     * line. Any error or an empty text is a failure.
     */
    suspend fun recognizeTextAlignedFromBitmap(bitmap: Bitmap): Result<String> = runCatching {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val text = withTimeout(30_000) {
            suspendCancellableCoroutine { cont ->
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
        }
        val words = text.textBlocks.flatMap { it.lines }.flatMap { it.elements }
            .mapNotNull { element -> element.boundingBox?.let { box -> box to element.text } }
            .sortedBy { (box, _) -> box.centerY() }
        val rows = mutableListOf<MutableList<Pair<Rect, String>>>()
        for (word in words) {
            val row = rows.lastOrNull()
            // A word joins the current row when its centre lies within half a word height of it.
            val rowCenter = row?.let { r -> r.sumOf { it.first.centerY() } / r.size }
            if (row != null && rowCenter != null && abs(word.first.centerY() - rowCenter) <= word.first.height() / 2) {
                row.add(word)
            } else {
                rows.add(mutableListOf(word))
            }
        }
        rows.joinToString("\n") { row -> row.sortedBy { it.first.left }.joinToString(" ") { it.second } }
            .trim()
            .ifBlank { error("Aucun texte reconnu sur l'image.") }
    }

    /** Decodes the QR code in the image behind the URI; no code found is a failure. */
    suspend fun scanQrCodeFromUri(context: Context, uri: Uri): Result<String> = runCatching {
        val bitmap = loadInvoiceBitmap(context, uri) ?: error("Impossible d'ouvrir l'image du QR.")
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ),
        ).text
    }

    /** The QR code of content as a size × size bitmap, black on white; null on failure. */
    fun generateQrBitmap(content: String, size: Int): Bitmap? = try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    } catch (_: Exception) {
        null
    }

    /** Writes the XML into the cache, then offers it through the share chooser. */
    fun shareXmlFile(context: Context, fileName: String, xmlContent: String, shareText: String? = null) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, fileName).apply { writeText(xmlContent, Charsets.UTF_8) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/xml"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (shareText != null) putExtra(Intent.EXTRA_TEXT, shareText)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Exporter le fichier XML")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
