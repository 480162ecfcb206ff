/*
 * Stand-in for the Pocket API (not the real server): the seven POST endpoints under
 * /api/v1/pocket/ that IxdaniaApiClient calls, served by the JDK's own HTTP server on 127.0.0.1.
 * Each answer is computed from the request (see FiscalEngine.kt); only the response fields that
 * IxdaniaJsonParsers and fetchAccountStatus read are written. Run: main(port) or start() in a test.
 */
package com.ixdania.pocket.stubs

import com.ixdania.pocket.data.CanonicalPricingCatalog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Stand-in Pocket API server; [start] binds 127.0.0.1:[port] (0 = a free port). */
class PocketApiServer(private val port: Int = 0) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val docSeq = AtomicInteger()
    private val auditSeq = AtomicInteger()
    private val docsBySender = ConcurrentHashMap<String, AtomicInteger>()

    /** "http://127.0.0.1:<port>", valid once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "PocketApiServer not started" }.address.port}"

    fun start(): PocketApiServer {
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "pocket-api-stub").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/api/v1/pocket/") { handle(it) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            if (exchange.requestMethod != "POST") {
                405 to failure("Méthode non autorisée : POST attendu")
            } else {
                val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val req = JSONObject(raw.ifBlank { "{}" })
                when (exchange.requestURI.path.removePrefix("/api/v1/pocket/")) {
                    "scan-talk" -> 200 to scanTalk(req)
                    "verify-qr" -> verifyQr(req)
                    "firewall-audit" -> 200 to firewallAudit(req)
                    "auto-fix" -> 200 to autoFix(req)
                    "readiness-2027" -> 200 to readiness2027(req)
                    "account-status" -> 200 to accountStatus(req)
                    "ocr-image" -> ocrImage(req)
                    else -> 404 to failure("Endpoint inconnu : ${exchange.requestURI.path}")
                }
            }
        } catch (e: JSONException) {
            400 to failure("Corps JSON invalide")
        } catch (e: IllegalArgumentException) {
            400 to failure(e.message ?: "Requête invalide")
        } catch (e: Exception) {
            500 to failure("Erreur interne : ${e.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        try {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun failure(message: String) = obj("success" to false, "message" to message)

    private fun requireText(req: JSONObject): String =
        req.optString("text").trim().ifEmpty { throw IllegalArgumentException("Texte de facture vide") }

    /** Everything one invoice text yields: analysis, figures, artifact, alerts and FiscLink token. */
    private inner class Slip(text: String, sellerCountry: String?, buyerCountry: String?) {
        val a = analyse(text, sellerCountry, buyerCountry)
        val f = compute(a)
        val docRef = "${a.seller.code}-${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}-" +
            "%06d".format(docSeq.incrementAndGet())
        val xml = invoiceXml(a, f, docRef, LocalDate.now().toString())
        val seal = sha256Hex(xml)
        val alerts = auditAlerts(a, f)
        val qrPayload = obj(
            "ref" to docRef, "corridor" to a.corridor, "curr" to a.currency, "ttc" to f.ttc.toString(), "seal" to seal,
            "seller" to a.sellerId?.normalized.orEmpty(), "buyer" to (a.buyerId?.normalized ?: a.counterpartyName),
        )
        val token = signToken(qrPayload)

        fun artifact(): JSONObject = obj(
            "format_id" to a.seller.formatId, "format_label" to a.seller.formatLabel, "doc_ref" to docRef, "payload" to xml,
        )

        /** The scan-talk answer: fiscal_slip plus the top-level fisclink_qr. */
        fun json(): JSONObject = obj(
            "success" to true,
            "fiscal_slip" to obj(
                "jurisdiction" to a.seller.code, "corridor" to a.corridor,
                "statute" to a.seller.statute, "authority_portal" to a.seller.portal,
                "seller" to obj("taxId" to a.sellerId?.normalized.orEmpty()),
                "counterparty" to obj("name" to a.counterpartyName, "taxId" to a.buyerId?.normalized.orEmpty()),
                "description" to a.description,
                "amounts" to obj(
                    "currency" to a.currency, "decimals" to f.decimals,
                    "ht_formatted" to f.fmt(f.ht), "vat_formatted" to f.fmt(f.vat), "stamp_formatted" to f.fmt(f.stamp),
                    "ttc_formatted" to f.fmt(f.ttc), "withholding_formatted" to f.fmt(f.wht), "net_payable_formatted" to f.fmt(f.net),
                    "vat_rate_percent" to rate(f.vatBp), "withholding_rate_percent" to rate(f.whtBp),
                    "math_invariant_verified" to f.invariantVerified,
                ),
                "statutory_artifact" to artifact(),
                "compliance_alerts" to alertsJson(alerts),
                "compliance_notice" to
                    "Document XML ${a.seller.formatLabel} préparé (prêt XAdES) pour signature avec votre propre certificat qualifié.",
            ),
            "fisclink_qr" to obj(
                "protocol" to "FiscLink-QR-v1", "token" to token, "import_url" to "/pocket?fisclink=$token", "payload" to qrPayload,
            ),
        )
    }

    private fun alertsJson(alerts: List<Alert>) = JSONArray(
        alerts.map { obj("severity" to it.severity, "code" to it.code, "message" to it.message, "correction" to it.correction) },
    )

    private fun scanTalk(req: JSONObject): JSONObject =
        Slip(requireText(req), req.optString("country", "TN"), req.optString("buyer_country")).json()

    // ---- FiscLink token: vmp1.<base64url(payload JSON), no padding>.<HMAC-SHA256 hex> ----

    private fun hmacHex(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(FISCLINK_KEY.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun signToken(payload: JSONObject): String {
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray())
        return "vmp1.$body.${hmacHex("vmp1.$body")}"
    }

    /** 200 valid with the payload; 400 malformed; 401 when the signature does not match (tampered). */
    private fun verifyQr(req: JSONObject): Pair<Int, JSONObject> {
        val token = req.optString("token").trim()
        val parts = token.split('.')
        if (parts.size != 3 || parts[0] != "vmp1" || !parts[1].matches(Regex("[A-Za-z0-9_-]+")) || !parts[2].matches(Regex("[a-f0-9]{64}"))) {
            return 400 to obj("valid" to false, "message" to "Jeton FiscLink mal formé")
        }
        val expected = hmacHex("vmp1.${parts[1]}")
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) {
            return 401 to obj("valid" to false, "message" to "Signature HMAC-SHA256 invalide : jeton altéré")
        }
        val payload = try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            return 400 to obj("valid" to false, "message" to "Charge utile FiscLink illisible")
        }
        val out = obj(*listOf("ref", "corridor", "curr", "ttc", "seal", "seller", "buyer").map { it to payload.optString(it) }.toTypedArray())
        return 200 to obj("valid" to true, "payload" to out, "message" to "Signature HMAC-SHA256 vérifiée")
    }

    // ---- Firewall audit ----

    private fun firewallAudit(req: JSONObject): JSONObject {
        val text = requireText(req)
        val sender = req.optString("sender").trim().ifEmpty { "anonymous" }
        val used = docsBySender.computeIfAbsent(sender) { AtomicInteger() }.incrementAndGet()
        val corridor = req.optString("corridor").uppercase().split('_', '-', '>').map(String::trim)
        val s = Slip(text, corridor.getOrNull(0)?.ifEmpty { null }, corridor.getOrNull(1))
        val (a, f) = s.a to s.f
        val treaty = f.treaty?.name ?: if (a.buyer != null) "Aucune convention fiscale applicable" else ""
        val paywalled = used > FREE_LIMIT
        val upgradeUrl = "https://pricing-portal.example/checkout?plan=solo&country=${a.seller.code}"
        val auditId = "FW-%06d".format(auditSeq.incrementAndGet())
        val json = obj(
            "success" to true, "auditId" to auditId, "corridor" to a.corridor, "corridorLabel" to a.corridorLabel,
            "treaty" to treaty, "currency" to a.currency,
            "netAmountFormatted" to f.fmt(f.ht), "whtSavedFormatted" to f.fmt(f.whtSaved),
            "usage" to obj("docsProcessed" to used, "freeLimit" to FREE_LIMIT),
            "paywalled" to paywalled, "upgradeUrl" to upgradeUrl,
        )
        if (paywalled) {
            return json.put(
                "plainTextReply",
                "Essai gratuit terminé : $FREE_LIMIT documents audités sur $FREE_LIMIT. Le rapport détaillé et le XML conforme " +
                    "sont réservés au plan Solo : $upgradeUrl",
            )
        }
        val reply = buildString {
            appendLine("🛡️ IxdaNia Pare-Feu — audit $auditId")
            appendLine("Corridor : ${a.corridorLabel}${if (treaty.isNotEmpty()) " ($treaty)" else ""}")
            appendLine("Montant net HT : ${f.fmt(f.ht)} ${a.currency}")
            if (f.treaty != null) {
                appendLine("Retenue évitée : ${f.fmt(f.whtSaved)} ${a.currency} (${rate(f.domesticWhtBp)} % → ${rate(f.treaty.rateBp)} %)")
            }
            if (s.alerts.isEmpty()) appendLine("Aucun point bloquant.") else appendLine("Points à corriger (${s.alerts.size}) :")
            s.alerts.forEach { appendLine("- [${it.severity}] ${it.message} → ${it.correction}") }
            append("XML conforme joint : ${s.docRef}.xml (${a.seller.formatLabel})")
        }
        return json
            .put("issues", alertsJson(s.alerts))
            .put("xmlStandard", a.seller.formatLabel)
            .put("xmlAttachment", obj("filename" to "${s.docRef}.xml", "xml" to s.xml))
            .put("plainTextReply", reply)
    }

    // ---- Auto-fix ----

    private fun autoFix(req: JSONObject): JSONObject {
        val text = requireText(req)
        val country = req.optString("country", "TN")
        val buyerCountry = req.optString("buyer_country")
        val before = analyse(text, country, buyerCountry)
        val edits = before.ids.filter { it.raw != it.normalized }.map { it.range to it.normalized }.toMutableList()
        if (!before.currencyFound && before.amountEnd >= 0) {
            edits += IntRange(before.amountEnd, before.amountEnd - 1) to " ${before.currency}"
        }
        val corrected = edits.sortedByDescending { it.first.first }
            .fold(text) { acc, (range, value) -> acc.replaceRange(range.first, range.last + 1, value) }
        val s = Slip(corrected, country, buyerCountry)
        val (a, f) = s.a to s.f
        val sellerFile = "${s.docRef}.xml"
        val json = s.json()
            .put("seller_artifact", s.artifact().put("filename", sellerFile))
            .put("corrected_text", corrected)
            .put("fixes_applied_count", edits.size)
            .put("corridor", a.corridor)

        val mirror = a.buyer?.let { b ->
            val td17 = b.code == "IT"
            val formatId = if (td17) "FATTURAPA_TD17" else "${b.formatId}_MIRROR"
            val mirrorRef = "MIR-${s.docRef}"
            val reverseVat = pct(f.ht, b.vatBp)
            val fields = listOf(
                "DocumentType" to (if (td17) "TD17" else "REVERSE_CHARGE"),
                "SupplierCountry" to a.seller.code, "SupplierTaxId" to a.sellerId?.normalized.orEmpty(),
                "CustomerCountry" to b.code, "CustomerTaxId" to a.buyerId?.normalized.orEmpty(),
                "Description" to a.description, "Currency" to a.currency, "TaxableAmount" to f.fmt(f.ht),
                "VatRate" to rate(b.vatBp), "VatAmount" to f.fmt(reverseVat), "Total" to f.fmt(f.ht + reverseVat),
            )
            obj(
                "applicable" to true, "format_id" to formatId,
                "format_label" to if (td17) "FatturaPA TD17 (autofattura)" else "${b.formatLabel} (miroir acheteur)",
                "doc_ref" to mirrorRef,
                "filename" to if (td17) "TD17_${s.docRef}.xml" else "MIRROR_${b.code}_${s.docRef}.xml",
                "payload" to xmlDoc(b.xmlRoot, listOf("format" to formatId, "docRef" to mirrorRef, "sourceDocRef" to s.docRef), fields),
            )
        }
        json.put("buyer_mirror_artifact", mirror ?: obj("applicable" to false))

        val cert = f.treaty?.let { t ->
            val fields = listOf(
                "Treaty" to t.name, "BeneficiaryTaxId" to a.sellerId?.normalized.orEmpty(),
                "PayerTaxId" to a.buyerId?.normalized.orEmpty(), "Currency" to a.currency, "GrossAmount" to f.fmt(f.ht),
                "DomesticRate" to rate(f.domesticWhtBp), "TreatyRate" to rate(t.rateBp),
                "WithholdingAmount" to f.fmt(f.wht), "WithholdingSaved" to f.fmt(f.whtSaved),
            )
            obj(
                "applicable" to true, "corridor" to a.corridor,
                "basis" to "${t.name} : taux interne ${rate(f.domesticWhtBp)} % → taux conventionnel ${rate(t.rateBp)} % " +
                    "sur ${f.fmt(f.ht)} ${a.currency}",
                "wht_saved_minor" to f.whtSaved.toString(), "wht_saved_formatted" to f.fmt(f.whtSaved),
                "tej_withholding_formatted" to f.fmt(f.wht), "filename" to "TEJ_DTT_Certificate.xml",
                "payload" to xmlDoc("TejDttCertificate", listOf("docRef" to s.docRef, "corridor" to a.corridor), fields),
            )
        }
        json.put("wht_recovery_certificate", cert ?: obj("applicable" to false))

        val files = listOfNotNull(sellerFile, mirror?.getString("filename"), cert?.getString("filename"))
        val handoff = buildString {
            appendLine("Bonjour, voici le dossier ${s.docRef} (${a.corridorLabel}), corrigé automatiquement (${edits.size} correction(s)).")
            appendLine("TTC : ${f.fmt(f.ttc)} ${a.currency} · retenue : ${f.fmt(f.wht)} ${a.currency} · net à payer : ${f.fmt(f.net)} ${a.currency}.")
            appendLine("Fichiers : ${files.joinToString(", ")} — le XML ${a.seller.formatLabel} est à signer avec votre certificat qualifié.")
            if (s.alerts.isEmpty()) append("Aucun point restant.") else append("Points restants : ${s.alerts.joinToString("; ") { it.message }}")
        }
        return json.put("cabinet_handoff_message", handoff)
    }

    // ---- Readiness 2027 ----

    private fun readiness2027(req: JSONObject): JSONObject {
        val code = req.optString("country", "TN").trim().uppercase()
        val country = COUNTRIES[code] ?: throw IllegalArgumentException("Pays non pris en charge : $code")
        val milestone = MILESTONES.getValue(code)
        val monthly = req.optInt("monthly_invoices", 0)
        val crossBorder = req.optBoolean("has_cross_border", false)
        // Id, monthly price and quota of each tier, read from the catalog's display texts ("Sur devis" → 0).
        val tiers = CanonicalPricingCatalog.tiersForCountry(code).map {
            Triple(it.id, leadingNumber(it.priceDisplay), leadingNumber(it.quotaDocs))
        }
        val byVolume = tiers.first { it.third >= monthly || it == tiers.last() }
        val tier = if (crossBorder && tiers.indexOf(byVolume) < 2) tiers[2] else byVolume
        val gaps = buildList {
            if (monthly <= 0) {
                add("Volume mensuel non renseigné : estimez vos factures pour dimensionner l'offre.")
            } else {
                add("${monthly * 12} factures/an à produire au format ${country.formatLabel} (échéance : ${milestone.first}).")
            }
            if (monthly > 10) add("$monthly factures/mois dépassent le quota gratuit Nano (10 docs/mois).")
            if (monthly > 100) add("Au-delà de 100 factures/mois, la saisie manuelle ne tient plus : connecteur ERP / API à prévoir.")
            if (monthly > 2500) add("Volume supérieur au pool Cabinet (2 500 docs) : offre Enterprise sur devis.")
            if (crossBorder) {
                add("Flux transfrontaliers : XML miroir côté acheteur (ex. TD17 Italie) et attestation de résidence pour la convention fiscale.")
                if (code == "TN") add("Retenues à la source sur non-résidents à déclarer sur TEJ.")
            }
        }
        return obj(
            "success" to true, "country" to code, "currency" to country.currency,
            "milestone" to obj("deadline" to milestone.first, "mandate" to milestone.second, "key_requirements" to JSONArray(milestone.third)),
            "readiness_gaps" to JSONArray(gaps),
            "recommended_tier" to tier.first, "tier_price" to tier.second, "tier_quota_docs" to tier.third,
        )
    }

    /** The number a display text starts with ("1 290 MAD/mois" → 1290), else 0. */
    private fun leadingNumber(text: String): Int =
        Regex("^[0-9 ]+").find(text)?.value?.filter(Char::isDigit)?.toIntOrNull() ?: 0

    /** A billing service is out of reach, so every email is an unpaid Nano account. */
    private fun accountStatus(req: JSONObject): JSONObject = obj(
        "email" to req.optString("email").trim(), "tier" to "nano", "quota_docs" to 10, "is_paid" to false,
        "label" to "Nano (gratuit) · 10 docs/mois — aucun abonnement payé",
    )

    // ---- OCR through Debian's tesseract ----

    private fun ocrImage(req: JSONObject): Pair<Int, JSONObject> {
        val bytes = try {
            Base64.getMimeDecoder().decode(req.optString("image_base64").substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            return 400 to failure("Image Base64 invalide")
        }
        if (bytes.isEmpty()) return 400 to failure("Image vide")
        val suffix = when (req.optString("mime_type")) {
            "image/png" -> ".png"
            "image/jpeg", "image/jpg" -> ".jpg"
            else -> ".img"
        }
        val image = File.createTempFile("pocket-ocr-", suffix)
        val out = File.createTempFile("pocket-ocr-", ".txt")
        try {
            image.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", image.path, "stdout")
                .redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            if (!process.waitFor(12, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return 504 to failure("OCR trop long : délai dépassé")
            }
            val text = out.readText().trim()
            return 200 to if (text.isEmpty()) failure("Aucun texte détecté dans l'image") else obj("success" to true, "text" to text)
        } catch (e: java.io.IOException) {
            return 503 to failure("OCR indisponible : ${e.message}")
        } finally {
            image.delete()
            out.delete()
        }
    }

    private companion object {
        const val FREE_LIMIT = 3
        const val FISCLINK_KEY = "pocket-api-stand-in/fisclink-hmac-key"

        /** Deadline, mandate and key requirements of each country's e-invoicing milestone. */
        val MILESTONES = mapOf(
            "TN" to Triple(
                "2026–2027", "LF 2026 Art. 53 · TEIF v1.8.8",
                listOf("Facture XML TEIF v1.8.8", "Signature XAdES (TunTrust / DigiGo)", "Dépôt sur TTN El Fatoora", "Retenues à la source déclarées sur TEJ", "Timbre fiscal 1.000 TND"),
            ),
            "IT" to Triple(
                "En vigueur depuis 2019", "FatturaPA obligatoire via SdI (B2B et B2C)",
                listOf("XML FatturaPA v1.2.2", "Transmission par le SdI", "Autofattura TD17 pour les services achetés à l'étranger", "Conservation électronique 10 ans"),
            ),
            "FR" to Triple(
                "Septembre 2026 (réception) · septembre 2027 (émission PME)", "Réforme de la facturation électronique B2B · CGI Art. 289 bis",
                listOf("Factur-X, UBL ou CII (EN 16931)", "Plateforme agréée (PDP)", "E-reporting des opérations internationales", "SIREN du client sur la facture"),
            ),
            "MA" to Triple(
                "2026 (déploiement progressif DGI)", "Facture électronique DGI · CGI Art. 145",
                listOf("ICE du vendeur et du client", "Facture structurée transmise à la DGI", "Conservation 10 ans"),
            ),
            "SA" to Triple(
                "Phase 2 (intégration) par vagues jusqu'en 2026", "ZATCA Fatoora",
                listOf("XML UBL 2.1", "QR code TLV", "Certificat CSID", "Intégration à la plateforme Fatoora"),
            ),
            "AE" to Triple(
                "Juillet 2026 (pilote) · 2027 (obligation)", "E-invoicing FTA · Peppol PINT-AE",
                listOf("Format Peppol PINT-AE", "Prestataire agréé (ASP)", "TRN des deux parties", "TVA 5 % déclarée sur EmaraTax"),
            ),
            "EG" to Triple(
                "En vigueur (phases 2020–2023)", "ETA e-Invoicing · Loi 206/2020",
                listOf("Document structuré ETA", "Signature e-Token", "Numéro fiscal à 9 chiffres", "E-receipt pour le B2C"),
            ),
        )
    }
}

/** A JSON object from key/value pairs, in that order. */
internal fun obj(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

/** Starts the stand-in on args[0] (default 8787) and blocks, printing its base URL. */
fun main(args: Array<String>) {
    val server = PocketApiServer(args.getOrNull(0)?.toInt() ?: 8787).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
    Thread.currentThread().join()
}
