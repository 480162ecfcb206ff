/*
 * Turns decoded JSON responses into the app's result data classes, with one public parser for each
 * response shape. Every field is read through the org.json opt accessors, so a missing or mistyped
 * field yields a fixed default instead of throwing. A missing nested object or array is replaced
 * by an empty one, so every field of a result is still filled. parseAutoFixPack first runs
 * parseScanTalk on the same object and uses that slip as the source of defaults for its own
 * artifacts. Alert arrays from any response pass through the shared private alert reader.
 */
package com.ixdania.pocket.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps Ixdania API JSON responses to result models, falling back to defaults for missing fields.
 */
object IxdaniaJsonParsers {

    /**
     * Each nested lookup falls back to an empty JSONObject, so a response with no fiscal_slip
     * still produces a complete result built from the defaults below. Seller, counterparty,
     * amounts and the statutory artifact are read inside the slip, while fisclink_qr and its
     * payload are read from the top level.
     */
    fun parseScanTalk(json: JSONObject): ScanTalkResult {
        val slip = json.optJSONObject("fiscal_slip") ?: JSONObject()
        val amounts = slip.optJSONObject("amounts") ?: JSONObject()
        val artifact = slip.optJSONObject("statutory_artifact") ?: JSONObject()
        val fisc = json.optJSONObject("fisclink_qr") ?: JSONObject()
        val fiscPayload = fisc.optJSONObject("payload") ?: JSONObject()
        val seller = slip.optJSONObject("seller") ?: JSONObject()
        val buyer = slip.optJSONObject("counterparty") ?: JSONObject()
        // A missing compliance_alerts array gives an empty list, never null.
        val alerts = parseAlertsArray(slip.optJSONArray("compliance_alerts"))

        // Amounts stay as the server's formatted strings rather than numbers. The import URL is a
        // fixed host prefix joined to the server's import_url path, or to /pocket when that key is
        // absent.
        return ScanTalkResult(
            jurisdiction = slip.optString("jurisdiction", "TN"),
            corridor = slip.optString("corridor", "TN"),
            statute = slip.optString("statute", "LF 2026 Art. 53"),
            authorityPortal = slip.optString("authority_portal", "TTN El Fatoora / TEJ"),
            sellerTaxId = seller.optString("taxId", ""),
            counterpartyName = buyer.optString("name", ""),
            counterpartyTaxId = buyer.optString("taxId", ""),
            description = slip.optString("description", ""),
            amounts = FiscalAmounts(
                currency = amounts.optString("currency", "TND"),
                decimals = amounts.optInt("decimals", 3),
                htFormatted = amounts.optString("ht_formatted", "0.000"),
                vatFormatted = amounts.optString("vat_formatted", "0.000"),
                stampFormatted = amounts.optString("stamp_formatted", "0.000"),
                ttcFormatted = amounts.optString("ttc_formatted", "0.000"),
                withholdingFormatted = amounts.optString("withholding_formatted", "0.000"),
                netPayableFormatted = amounts.optString("net_payable_formatted", "0.000"),
                vatRatePercent = amounts.optString("vat_rate_percent", "19.00"),
                withholdingRatePercent = amounts.optString("withholding_rate_percent", "0.00"),
                mathInvariantVerified = amounts.optBoolean("math_invariant_verified", false),
            ),
            artifact = StatutoryArtifact(
                formatId = artifact.optString("format_id", "TEIF_V1_8_8"),
                formatLabel = artifact.optString("format_label", "TEIF v1.8.8"),
                docRef = artifact.optString("doc_ref", ""),
                payload = artifact.optString("payload", ""),
            ),
            fiscLink = FiscLinkQrPacket(
                protocol = fisc.optString("protocol", "FiscLink-QR-v1"),
                token = fisc.optString("token", ""),
                importUrl = "https://pocket-api.example" + fisc.optString("import_url", "/pocket"),
                seal = fiscPayload.optString("seal", ""),
            ),
            complianceAlerts = alerts,
            complianceNotice = slip.optString(
                "compliance_notice",
                "Document XML préparé (prêt XAdES) pour signature avec votre propre certificat qualifié.",
            ),
        )
    }

    /**
     * The fallback message follows the same flag as valid, because optBoolean without a default
     * returns false for an absent key. A response with neither valid nor message therefore gives
     * valid = false and the invalid-token text. Payload fields default to empty strings, and ttc
     * is kept as the raw string the server sent.
     */
    fun parseQrVerify(json: JSONObject): QrVerifyResult {
        val p = json.optJSONObject("payload") ?: JSONObject()
        return QrVerifyResult(
            valid = json.optBoolean("valid", false),
            ref = p.optString("ref", ""),
            corridor = p.optString("corridor", ""),
            currency = p.optString("curr", ""),
            ttcMinor = p.optString("ttc", ""),
            seal = p.optString("seal", ""),
            seller = p.optString("seller", ""),
            buyer = p.optString("buyer", ""),
            message = json.optString(
                "message",
                if (json.optBoolean("valid")) "Signature HMAC-SHA256 vérifiée" else "Jeton FiscLink invalide",
            ),
        )
    }

    /**
     * Several fields chain two sources. corridorLabel uses corridorLabel, then corridor, then
     * TN_IT, so {"corridor":"TN_FR"} gives the label TN_FR. xmlContent prefers the attachment's
     * xml key over content. docsUsed prefers usage.docsProcessed, then a top-level docsProcessed,
     * then 1.
     */
    fun parseFirewallAudit(json: JSONObject): FirewallAuditResult {
        val issues = parseAlertsArray(json.optJSONArray("issues"))
        val xml = json.optJSONObject("xmlAttachment") ?: JSONObject()
        val usage = json.optJSONObject("usage") ?: JSONObject()
        return FirewallAuditResult(
            auditId = json.optString("auditId", ""),
            corridor = json.optString("corridor", "TN_IT"),
            corridorLabel = json.optString("corridorLabel", json.optString("corridor", "TN_IT")),
            treaty = json.optString("treaty", ""),
            currency = json.optString("currency", "EUR"),
            netAmountFormatted = json.optString("netAmountFormatted", "0.00"),
            whtSavedFormatted = json.optString("whtSavedFormatted", "0.00"),
            issues = issues,
            xmlStandard = json.optString("xmlStandard", ""),
            xmlFilename = xml.optString("filename", "ixdania_compliant.xml"),
            xmlContent = xml.optString("xml", xml.optString("content", "")),
            plainTextReply = json.optString("plainTextReply", ""),
            docsUsed = usage.optInt("docsProcessed", json.optInt("docsProcessed", 1)),
            freeLimit = usage.optInt("freeLimit", 3),
            paywalled = json.optBoolean("paywalled", false),
            upgradeUrl = json.optString("upgradeUrl", "https://pocket-api.example/checkout?plan=solo"),
        )
    }

    /**
     * Each requirement and gap element is read by index with optString, so non-string elements
     * become their string form and order is kept. A three-element key_requirements array gives a
     * three-item list, and a missing array gives an empty list.
     */
    fun parseReadiness2027(json: JSONObject): Readiness2027Result {
        val milestone = json.optJSONObject("milestone") ?: JSONObject()
        val reqArray = milestone.optJSONArray("key_requirements") ?: JSONArray()
        val gapsArray = json.optJSONArray("readiness_gaps") ?: JSONArray()
        return Readiness2027Result(
            country = json.optString("country", "TN"),
            currency = json.optString("currency", "TND"),
            deadline = milestone.optString("deadline", "2026–2027"),
            mandate = milestone.optString("mandate", "LF 2026 Art. 53 · TEIF v1.8.8"),
            keyRequirements = List(reqArray.length()) { reqArray.optString(it) },
            readinessGaps = List(gapsArray.length()) { gapsArray.optString(it) },
            recommendedTier = json.optString("recommended_tier", "solo"),
            tierPrice = json.optInt("tier_price", 29),
            tierQuotaDocs = json.optInt("tier_quota_docs", 100),
        )
    }

    /**
     * The slip parsed from this same object supplies every seller artifact default. A
     * seller_artifact holding only a payload keeps the slip's format, label and doc_ref. The
     * default filename is doc_ref plus .xml, so doc_ref INV-7 gives INV-7.xml.
     */
    fun parseAutoFixPack(json: JSONObject): AutoFixPackResult {
        val slip = parseScanTalk(json)
        val sa = json.optJSONObject("seller_artifact") ?: JSONObject()
        val sellerArtifact = StatutoryArtifact(
            formatId = sa.optString("format_id", slip.artifact.formatId),
            formatLabel = sa.optString("format_label", slip.artifact.formatLabel),
            docRef = sa.optString("doc_ref", slip.artifact.docRef),
            payload = sa.optString("payload", slip.artifact.payload),
            filename = sa.optString("filename", slip.artifact.docRef + ".xml"),
            applicable = true,
        )
        // The buyer mirror is built only when the object exists and its applicable flag is true.
        // An absent object, or applicable being false or missing, gives null.
        val ba = json.optJSONObject("buyer_mirror_artifact")
        val buyerArtifact = if (ba != null && ba.optBoolean("applicable", false)) {
            StatutoryArtifact(
                formatId = ba.optString("format_id", ""),
                formatLabel = ba.optString("format_label", ""),
                docRef = ba.optString("doc_ref", ""),
                payload = ba.optString("payload", ""),
                filename = ba.optString("filename", "ixdania_mirror.xml"),
                applicable = true,
            )
        } else null
        // The certificate uses the same gate as the mirror and exists only when applicable is
        // true. Its corridor falls back to the slip's corridor.
        val wca = json.optJSONObject("wht_recovery_certificate")
        val whtCert = if (wca != null && wca.optBoolean("applicable", false)) {
            WhtRecoveryCertificate(
                applicable = true,
                corridor = wca.optString("corridor", slip.corridor),
                basis = wca.optString("basis", ""),
                whtSavedMinor = wca.optString("wht_saved_minor", "0"),
                whtSavedFormatted = wca.optString("wht_saved_formatted", "0.00"),
                tejWithholdingFormatted = wca.optString("tej_withholding_formatted", ""),
                filename = wca.optString("filename", "TEJ_DTT_Certificate.xml"),
                payload = wca.optString("payload", ""),
            )
        } else null

        // whtSavedFormatted is taken from the certificate, so a pack without an applicable
        // certificate reports 0.00. updatedSlip is the slip parsed at the start of this method.
        return AutoFixPackResult(
            corridor = json.optString("corridor", slip.corridor),
            correctedText = json.optString("corrected_text", ""),
            fixesAppliedCount = json.optInt("fixes_applied_count", 0),
            whtSavedFormatted = whtCert?.whtSavedFormatted ?: "0.00",
            sellerArtifact = sellerArtifact,
            buyerMirrorArtifact = buyerArtifact,
            whtCertificateArtifact = whtCert,
            cabinetHandoffMessage = json.optString("cabinet_handoff_message", ""),
            updatedSlip = slip,
        )
    }

    /**
     * Non-object elements, such as plain strings, become HIGH/CHECK alerts whose message is the
     * element's string form. A JSON null element arrives as JSONObject.NULL and yields the message
     * null.
     */
    private fun parseAlertsArray(arr: JSONArray?): List<ComplianceAlert> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.opt(i)
                when (o) {
                    is JSONObject -> add(
                        ComplianceAlert(
                            severity = o.optString("severity", "HIGH"),
                            code = o.optString("code", "CHECK"),
                            message = o.optString("message", ""),
                            correction = o.optString("correction", ""),
                        ),
                    )
                    else -> add(
                        ComplianceAlert("HIGH", "CHECK", o.toString(), ""),
                    )
                }
            }
        }
    }
}
