/*
 * Wraps the Pocket JSON endpoints as suspend functions. Each one builds a request object, moves to
 * the IO dispatcher and passes the object to postJson. postJson sends one blocking POST, adding
 * the shared subscriberApiKey header when it is set, then parses the reply into a JSONObject
 * inside a Result. Most callers then reject bodies whose success flag is not true before handing
 * them to IxdaniaJsonParsers. Network, HTTP and parsing errors come back as a failed Result rather
 * than being thrown.
 */
package com.ixdania.pocket.data

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client HTTP des endpoints Pocket. */
class IxdaniaApiClient(
    // The system property pocket.api.url points the app at another server (the stand-in in stubs/).
    private val baseUrl: String = System.getProperty("pocket.api.url") ?: "https://pocket-api.example",
) {
    /** Clé API abonné Pocket, envoyée dans l'en-tête x-api-key si renseignée. */
    @Volatile
    var subscriberApiKey: String = ""

    suspend fun scanTalk(
        text: String,
        country: String = "TN",
        buyerCountry: String? = null,
        language: String = "fr",
    ): Result<ScanTalkResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("text", text)
            put("country", country)
            // buyer_country is left out entirely when null or blank, so the server never sees an
            // empty value for it.
            if (!buyerCountry.isNullOrBlank()) put("buyer_country", buyerCountry)
            put("language", language)
        }
        // A body without a "success" key counts as a failure because optBoolean defaults to false.
        // The server's message, or the fixed fallback text, becomes the exception message.
        postJson("/api/v1/pocket/scan-talk", payload).mapCatching { json ->
            if (!json.optBoolean("success", false)) {
                error(json.optString("message", "Scan & Talk failed"))
            }
            IxdaniaJsonParsers.parseScanTalk(json)
        }
    }

    suspend fun autoFixInvoice(
        text: String,
        country: String = "TN",
        buyerCountry: String? = null,
        language: String = "fr",
    ): Result<AutoFixPackResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("text", text)
            put("country", country)
            if (!buyerCountry.isNullOrBlank()) put("buyer_country", buyerCountry)
            put("language", language)
        }
        postJson("/api/v1/pocket/auto-fix", payload).mapCatching { json ->
            if (!json.optBoolean("success", false)) {
                error(json.optString("message", "Auto-Fix failed"))
            }
            IxdaniaJsonParsers.parseAutoFixPack(json)
        }
    }

    /**
     * There is no success check here. postJson lets verify-qr error bodies through, so the parser
     * gets both 2xx and non-2xx replies and decides the outcome itself.
     */
    suspend fun verifyQr(token: String): Result<QrVerifyResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply { put("token", token.trim()) }
        postJson("/api/v1/pocket/verify-qr", payload).mapCatching { json ->
            IxdaniaJsonParsers.parseQrVerify(json)
        }
    }

    suspend fun firewallAudit(
        text: String,
        filename: String = "whatsapp_telegram_invoice.txt",
        senderKey: String = "android-pocket-device",
        channel: String = "android_pocket",
        corridor: String = "",
    ): Result<FirewallAuditResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("text", text)
            put("filename", filename)
            put("sender", senderKey)
            put("channel", channel)
            // corridor defaults to an empty string, so the key is only sent when the caller passes
            // a non-blank value.
            if (corridor.isNotBlank()) put("corridor", corridor)
        }
        postJson("/api/v1/pocket/firewall-audit", payload).mapCatching { json ->
            if (!json.optBoolean("success", false)) {
                error(json.optString("message", "Firewall audit failed"))
            }
            IxdaniaJsonParsers.parseFirewallAudit(json)
        }
    }

    suspend fun readiness2027(
        country: String,
        monthlyInvoices: Int,
        hasCrossBorder: Boolean,
    ): Result<Readiness2027Result> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("country", country)
            put("monthly_invoices", monthlyInvoices)
            put("has_cross_border", hasCrossBorder)
        }
        postJson("/api/v1/pocket/readiness-2027", payload).mapCatching { json ->
            if (!json.optBoolean("success", false)) {
                error(json.optString("message", "Readiness check failed"))
            }
            IxdaniaJsonParsers.parseReadiness2027(json)
        }
    }

    suspend fun ocrImage(imageBase64: String, mimeType: String = "image/jpeg"): Result<String> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("image_base64", imageBase64)
            put("mime_type", mimeType)
        }
        postJson("/api/v1/pocket/ocr-image", payload).mapCatching { json ->
            if (!json.optBoolean("success", false)) {
                error(json.optString("message", "Vision OCR unavailable"))
            }
            // The text is trimmed and must not be blank. For example, a reply of "  \n" with
            // success true still fails with "Empty OCR text".
            json.optString("text", "").trim().ifBlank { error("Empty OCR text") }
        }
    }

    /** Lecture du compte via POST account-status. */
    suspend fun fetchAccountStatus(email: String): Result<AccountStatusResult> = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply { put("email", email.trim()) }
        // This call has no success check, and every missing field falls back to a default. A reply
        // of {} yields a "nano" tier with a quota of 10, unpaid, using the trimmed input email.
        postJson("/api/v1/pocket/account-status", payload).mapCatching { json ->
            AccountStatusResult(
                email = json.optString("email", email.trim()),
                tier = json.optString("tier", "nano"),
                quotaDocs = json.optInt("quota_docs", 10),
                isPaid = json.optBoolean("is_paid", false),
                label = json.optString("label", "Compte lié"),
            )
        }
    }

    private fun postJson(path: String, body: JSONObject): Result<JSONObject> {
        var conn: HttpURLConnection? = null
        return try {
            // baseUrl and path are joined as they are, and every path starts with a slash. A
            // baseUrl ending in "/" would therefore produce a double slash.
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "IxdaNiaPocket-Android/1.5.0")
                // subscriberApiKey is read once per request, so a key set from another thread
                // applies from the next call onward.
                if (subscriberApiKey.isNotBlank()) {
                    setRequestProperty("x-api-key", subscriberApiKey)
                }
            }
            // conn is assigned only after the connection has been opened and configured. If the
            // URL or the cast throws, conn stays null and finally has nothing to disconnect.
            conn = connection
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null on an error reply. In that case raw becomes "{}", so a bare
            // 500 fails with the message "HTTP 500".
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: "{}"
            // A body that is not a JSON object makes this constructor throw, and the catch below
            // turns that into a failure.
            val json = JSONObject(raw)
            // Pour verify-qr, le corps d'une réponse HTTP en erreur est transmis au parseur.
            if (code !in 200..299 && !path.endsWith("/verify-qr")) {
                error(json.optString("message", "HTTP $code"))
            }
            Result.success(json)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Disconnecting on every path, success or failure, releases the connection after each
            // single request.
            conn?.disconnect()
        }
    }
}
