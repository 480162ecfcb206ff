/*
 * Turns incoming Android intents into InboundSharePayload values and sends receipt text back out
 * through messaging apps. parseInboundIntent tries a VIEW deep link first. For a SEND intent it
 * then checks, in order, a bare token in the text, an attached stream and plain text. Each branch
 * sets a channel tag and filename and runs the token regex over what it kept. Outbound,
 * formatSlipForMessaging builds the text, and the share helpers try named apps before falling back
 * to a chooser.
 */
package com.ixdania.pocket.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat

/**
 * Routage entrant WhatsApp / Telegram + sortant (share + deep link).
 */
object ShareBridge {

    /**
     * Matches a token such as vmp1.ab_C-9.0123456789abcdef: a literal prefix, a URL-safe segment,
     * then at least 16 lowercase hex characters. find returns the first match anywhere in the
     * string.
     */
    private val FISCLINK_REGEX = Regex("vmp1\\.[A-Za-z0-9_-]+\\.[a-f0-9]{16,}")

    /**
     * Returns null for null or blank input, and also when nothing matches.
     */
    fun extractFiscLinkToken(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return FISCLINK_REGEX.find(raw)?.value
    }

    fun parseInboundIntent(context: Context, intent: Intent?): InboundSharePayload? {
        if (intent == null) return null

        // A deep link is used only when it carries a token, either in the fisclink query parameter
        // or anywhere in the URI. A VIEW intent without one returns null at the ACTION_SEND check
        // below.
        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return null
            val token = uri.getQueryParameter("fisclink")
                ?: extractFiscLinkToken(uri.toString())
            if (!token.isNullOrBlank()) {
                return InboundSharePayload(
                    sourceChannel = "deep_link",
                    filename = "fisclink_qr.txt",
                    textContent = token,
                    detectedFiscLinkToken = token,
                )
            }
        }

        if (intent.action != Intent.ACTION_SEND) return null

        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)

        val tokenFromText = extractFiscLinkToken(text)
        // The token is returned alone only when nothing is attached. With an attachment, the text
        // becomes its caption instead.
        if (tokenFromText != null && stream == null) {
            return InboundSharePayload(
                sourceChannel = "whatsapp_telegram_share",
                filename = "fisclink_qr.txt",
                textContent = tokenFromText,
                detectedFiscLinkToken = tokenFromText,
            )
        }

        if (stream != null) {
            val filename = resolveFilename(context, stream)
            // The sender's declared type is preferred over the resolver's guess. The octet-stream
            // fallback sends the file down the binary-read path.
            val mime = intent.type ?: context.contentResolver.getType(stream) ?: "application/octet-stream"
            // Images are not read here: the payload keeps only the URI and caption, and no token
            // is detected.
            if (mime.startsWith("image/")) {
                return InboundSharePayload(
                    sourceChannel = "whatsapp_telegram_photo",
                    filename = filename,
                    textContent = text.orEmpty(),
                    imageUri = stream,
                )
            }
            val body = readSafeTextFromUri(context, stream, mime, filename, text)
            return InboundSharePayload(
                sourceChannel = "whatsapp_telegram_share",
                filename = filename,
                textContent = body,
                detectedFiscLinkToken = extractFiscLinkToken(body),
            )
        }

        if (!text.isNullOrBlank()) {
            // The subject is used only in this text-only case. The attachment branches drop it.
            val body = if (subject.isNotBlank()) "$subject\n$text" else text
            return InboundSharePayload(
                sourceChannel = "whatsapp_telegram_share",
                filename = "shared_message.txt",
                textContent = body,
                detectedFiscLinkToken = extractFiscLinkToken(body),
            )
        }

        return null
    }

    /**
     * Tries the provider's display name, then the last path segment, then a fixed default. Any
     * query failure also yields the default.
     */
    private fun resolveFilename(context: Context, uri: Uri): String {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                ?: uri.lastPathSegment?.substringAfterLast('/') ?: "shared_invoice.txt"
        } catch (_: Exception) {
            "shared_invoice.txt"
        }
    }

    private fun readSafeTextFromUri(
        context: Context,
        uri: Uri,
        mime: String,
        filename: String,
        caption: String?,
    ): String {
        // Text-like files are read in full, then cut to 40,000 characters. The binary path has its
        // own 12,000 cap.
        val maxChars = 40_000
        val textLike = mime.startsWith("text/") ||
            mime.contains("xml") ||
            mime.contains("json")

        if (textLike) {
            try {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
                    val body = reader.readText().take(maxChars)
                    // This return exits readSafeTextFromUri itself and skips the header. A blank
                    // or unreadable text file falls through and is reopened as binary.
                    if (body.isNotBlank()) return body
                }
            } catch (_: Exception) {}
        }

        // Lecture binaire bornée : tronque et remplace les caractères non imprimables
        val binary = try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArray(stream.available().coerceAtLeast(4096).coerceAtMost(65536))
                val read = stream.read(buffer)
                if (read > 0) {
                    // ISO-8859-1 maps each byte to one char. The regexes then blank everything
                    // outside printable ASCII and CR/LF and collapse whitespace runs, so A, NUL,
                    // SOH, B becomes "A B".
                    val raw = String(buffer, 0, read, Charsets.ISO_8859_1)
                        .replace(Regex("[^\\x20-\\x7E\\n\\r]"), " ")
                        .replace(Regex("\\s{2,}"), " ")
                    raw.take(12_000)
                } else ""
            }
        } catch (_: Exception) { null }

        // Always starts with the type and filename line. trim drops the trailing newline when
        // there is no caption or extracted text.
        return buildString {
            append("Fichier partagé ($mime): $filename\n")
            if (!caption.isNullOrBlank()) append("Note: $caption\n")
            if (!binary.isNullOrBlank()) append(binary)
        }.trim()
    }

    fun formatSlipForMessaging(slip: ScanTalkResult): String {
        return buildString {
            appendLine("✅ IxdaNia Pocket — Reçu Fiscal Déterministe")
            appendLine("Réf: ${slip.artifact.docRef} (${slip.corridor})")
            appendLine("Standard: ${slip.artifact.formatLabel}")
            appendLine("HT: ${slip.amounts.htFormatted} ${slip.amounts.currency}")
            appendLine("TVA (${slip.amounts.vatRatePercent}%): ${slip.amounts.vatFormatted} ${slip.amounts.currency}")
            // The stamp line is hidden when zero in either three- or two-decimal form.
            if (slip.amounts.stampFormatted != "0.000" && slip.amounts.stampFormatted != "0.00") {
                appendLine("Timbre Fiscal: ${slip.amounts.stampFormatted} ${slip.amounts.currency}")
            }
            appendLine("TTC: ${slip.amounts.ttcFormatted} ${slip.amounts.currency}")
            // The withholding and net lines appear only when the rate is not the exact string
            // 0.00.
            if (slip.amounts.withholdingRatePercent != "0.00") {
                appendLine("Retenue TEJ (${slip.amounts.withholdingRatePercent}%): ${slip.amounts.withholdingFormatted} ${slip.amounts.currency}")
                appendLine("Net à payer: ${slip.amounts.netPayableFormatted} ${slip.amounts.currency}")
            }
            appendLine("Scellement SHA-256: ${slip.fiscLink.seal}")
            // append rather than appendLine, so the message ends without a newline.
            append("Vérifier FiscLink QR: ${slip.fiscLink.importUrl}")
        }
    }

    fun shareToWhatsApp(context: Context, text: String) {
        val packages = listOf("com.whatsapp", "com.whatsapp.w4b")
        // Packages are tried in order, and the first that resolves is started. NEW_TASK allows
        // starting from a non-Activity context.
        for (pkg in packages) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                setPackage(pkg)
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        }
        // Reached only when no listed package resolves.
        shareGeneric(context, text, "Partager via WhatsApp / Messagerie")
    }

    fun shareToTelegram(context: Context, text: String) {
        val packages = listOf("org.telegram.messenger", "org.telegram.messenger.web")
        for (pkg in packages) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                setPackage(pkg)
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                return
            }
        }
        shareGeneric(context, text, "Partager via Telegram / Messagerie")
    }

    fun shareGeneric(context: Context, text: String, title: String = "Partager le justificatif IxdaNia") {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser gets NEW_TASK itself, since it is the intent actually started.
        val chooser = Intent.createChooser(send, title)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun openExternalUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
