/*
 * Pins what each IxdaniaJsonParsers parser does with missing data and with values found in more
 * than one place. Every parser accepts an empty JSONObject and fills each field with a fixed
 * default. Where a field can come from several keys or levels, each test builds JSON holding
 * competing values and asserts which one wins.
 */
package com.ixdania.pocket.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The fallbacks of [IxdaniaJsonParsers]: where each field is read from and what an absent one
 * becomes. Robolectric provides Android's org.json.
 */
@RunWith(AndroidJUnit4::class)
class JsonParsersTest {

    @Test
    fun scanTalkDefaultsAndReadsQrBesideTheSlip() {
        // An empty object gives defaults. The corridor defaults to the jurisdiction's TN, and with
        // three decimals the total reads "0.000".
        val empty = IxdaniaJsonParsers.parseScanTalk(JSONObject())
        assertEquals(listOf("TN", "TN", "LF 2026 Art. 53"), listOf(empty.jurisdiction, empty.corridor, empty.statute))
        assertEquals("TND", empty.amounts.currency)
        assertEquals(3, empty.amounts.decimals)
        assertEquals("0.000", empty.amounts.ttcFormatted)
        assertEquals("19.00", empty.amounts.vatRatePercent)
        assertFalse(empty.amounts.mathInvariantVerified)
        assertEquals("TEIF_V1_8_8", empty.artifact.formatId)
        assertEquals("FiscLink-QR-v1", empty.fiscLink.protocol)
        assertEquals("https://pocket-api.example/pocket", empty.fiscLink.importUrl)
        assertTrue(empty.complianceAlerts.isEmpty())

        // fisclink_qr and compliance_alerts appear both inside fiscal_slip and at top level, with
        // different values, so the assertions show which level each field is read from.
        val json = JSONObject(
            """{"fiscal_slip": {"corridor": "TN_IT", "seller": {"taxId": "S1"}, "counterparty": {"name": "Rossi"},
                  "fisclink_qr": {"token": "inner"}, "compliance_alerts": [{"code": "MF"}]},
                "fisclink_qr": {"token": "vmp1.a.b", "import_url": "/pocket?fisclink=x", "seal": "top",
                  "payload": {"seal": "deep"}},
                "compliance_alerts": [{"code": "TOP"}, {"code": "TOP2"}]}""",
        )
        val slip = IxdaniaJsonParsers.parseScanTalk(json)
        assertEquals("TN_IT", slip.corridor)
        assertEquals("S1", slip.sellerTaxId)
        assertEquals("Rossi", slip.counterpartyName)
        // The token comes from the top-level QR block, not the slip's "inner". The relative
        // import_url gets the default host prepended. The seal is read from the nested payload
        // ("deep") ahead of the block's own "top".
        assertEquals("vmp1.a.b", slip.fiscLink.token)
        assertEquals("https://pocket-api.example/pocket?fisclink=x", slip.fiscLink.importUrl)
        assertEquals("deep", slip.fiscLink.seal)
        // Alerts go the other way: the slip's list ("MF") is used and the top-level TOP and TOP2
        // are ignored.
        assertEquals(listOf("MF"), slip.complianceAlerts.map { it.code })
    }

    @Test
    fun alertsTurnNonObjectEntriesIntoHighCheck() {
        // The array mixes a string, a JSON null, a number and objects to cover each kind of entry.
        val json = JSONObject(
            """{"issues": ["Missing VAT id", null, 42, {"message": "m"}, {"severity": "LOW", "code": "X",
                "message": "n", "correction": "c"}]}""",
        )
        val issues = IxdaniaJsonParsers.parseFirewallAudit(json).issues
        // Order is kept. Each non-object entry becomes HIGH/CHECK with its string form as message,
        // so null becomes "null" and 42 becomes "42". An object lacking severity and code gets the
        // same defaults, and a missing correction becomes empty.
        assertEquals(
            listOf(
                ComplianceAlert("HIGH", "CHECK", "Missing VAT id", ""),
                ComplianceAlert("HIGH", "CHECK", "null", ""),
                ComplianceAlert("HIGH", "CHECK", "42", ""),
                ComplianceAlert("HIGH", "CHECK", "m", ""),
                ComplianceAlert("LOW", "X", "n", "c"),
            ),
            issues,
        )
        // A missing issues key gives an empty list, not an error.
        assertTrue(IxdaniaJsonParsers.parseFirewallAudit(JSONObject()).issues.isEmpty())
    }

    @Test
    fun firewallAuditFallbackChains() {
        val bare = IxdaniaJsonParsers.parseFirewallAudit(JSONObject())
        assertEquals("TN_IT", bare.corridor)
        assertEquals("TN_IT", bare.corridorLabel)
        assertEquals("ixdania_compliant.xml", bare.xmlFilename)
        assertEquals("", bare.xmlContent)
        assertEquals(1, bare.docsUsed)
        assertEquals(3, bare.freeLimit)
        assertFalse(bare.paywalled)
        assertEquals("https://pocket-api.example/checkout?plan=solo", bare.upgradeUrl)

        // Middle of each fallback chain: with no corridorLabel the label copies corridor,
        // xmlAttachment.content is used when xml is absent, and top-level docsProcessed gives 2.
        val second = IxdaniaJsonParsers.parseFirewallAudit(
            JSONObject("""{"corridor": "MA_FR", "docsProcessed": 2, "xmlAttachment": {"content": "<c/>"}}"""),
        )
        assertEquals("MA_FR", second.corridorLabel)
        assertEquals("<c/>", second.xmlContent)
        assertEquals(2, second.docsUsed)

        // Precedence: corridorLabel beats corridor, xml beats content, and usage.docsProcessed (3)
        // beats the top-level value (2).
        val first = IxdaniaJsonParsers.parseFirewallAudit(
            JSONObject(
                """{"corridor": "MA_FR", "corridorLabel": "Maroc → France", "docsProcessed": 2,
                    "usage": {"docsProcessed": 3}, "xmlAttachment": {"xml": "<x/>", "content": "<c/>"}}""",
            ),
        )
        assertEquals("Maroc → France", first.corridorLabel)
        assertEquals("<x/>", first.xmlContent)
        assertEquals(3, first.docsUsed)
    }

    @Test
    fun qrVerifyMessageFollowsValid() {
        // A missing valid counts as false, and the invalid message is used with or without an
        // explicit false.
        val none = IxdaniaJsonParsers.parseQrVerify(JSONObject())
        assertFalse(none.valid)
        assertEquals("Jeton FiscLink invalide", none.message)
        assertEquals("Jeton FiscLink invalide", IxdaniaJsonParsers.parseQrVerify(JSONObject("""{"valid": false}""")).message)

        // With valid true and no message, the verified text is used. The payload's ref, curr and
        // ttc map to ref, currency and ttcMinor, and ttc stays a string.
        val ok = IxdaniaJsonParsers.parseQrVerify(
            JSONObject("""{"valid": true, "payload": {"ref": "R1", "curr": "EUR", "ttc": "1200"}}"""),
        )
        assertTrue(ok.valid)
        assertEquals("Signature HMAC-SHA256 vérifiée", ok.message)
        assertEquals(listOf("R1", "EUR", "1200"), listOf(ok.ref, ok.currency, ok.ttcMinor))
        // An explicit message replaces the default even when valid is true.
        assertEquals("Sceau altéré", IxdaniaJsonParsers.parseQrVerify(JSONObject("""{"valid": true, "message": "Sceau altéré"}""")).message)
    }

    @Test
    fun readinessMissingArraysBecomeEmptyAndItemsText() {
        val bare = IxdaniaJsonParsers.parseReadiness2027(JSONObject())
        assertTrue(bare.keyRequirements.isEmpty())
        assertTrue(bare.readinessGaps.isEmpty())
        assertEquals(listOf("TN", "TND", "solo"), listOf(bare.country, bare.currency, bare.recommendedTier))
        assertEquals(29, bare.tierPrice)
        assertEquals(100, bare.tierQuotaDocs)

        // key_requirements is read under milestone and readiness_gaps at top level. Non-string
        // items keep their string form, so 5 becomes "5" and true becomes "true".
        val full = IxdaniaJsonParsers.parseReadiness2027(
            JSONObject("""{"milestone": {"key_requirements": ["XML", 5]}, "readiness_gaps": [true]}"""),
        )
        assertEquals(listOf("XML", "5"), full.keyRequirements)
        assertEquals(listOf("true"), full.readinessGaps)
    }

    @Test
    fun autoFixPackFallsBackToTheSlip() {
        // seller_artifact supplies only format_id. The label and payload fall back to the slip's
        // statutory_artifact, and the filename is its doc_ref plus ".xml".
        val json = JSONObject(
            """{"fiscal_slip": {"corridor": "TN_FR", "statutory_artifact": {"doc_ref": "INV-7",
                  "format_label": "TEIF", "payload": "<TEIF/>"}},
                "seller_artifact": {"format_id": "OWN"},
                "buyer_mirror_artifact": {"applicable": false, "doc_ref": "MIR"},
                "wht_recovery_certificate": {"applicable": true, "wht_saved_formatted": "75.000"},
                "whtSavedFormatted": "99.00"}""",
        )
        val pack = IxdaniaJsonParsers.parseAutoFixPack(json)
        assertEquals("OWN", pack.sellerArtifact.formatId)
        assertEquals("TEIF", pack.sellerArtifact.formatLabel)
        assertEquals("<TEIF/>", pack.sellerArtifact.payload)
        assertEquals("INV-7.xml", pack.sellerArtifact.filename)
        assertTrue(pack.sellerArtifact.applicable)
        // A mirror whose applicable is false becomes null even though it has a doc_ref.
        assertNull(pack.buyerMirrorArtifact)
        assertEquals("TN_FR", pack.corridor)
        // The certificate has no corridor, so it takes the slip's TN_FR. Its own "75.000" wins
        // over the top-level "99.00".
        assertEquals("TN_FR", pack.whtCertificateArtifact?.corridor)
        assertEquals("TEJ_DTT_Certificate.xml", pack.whtCertificateArtifact?.filename)
        assertEquals("75.000", pack.whtSavedFormatted)
        assertEquals("INV-7", pack.updatedSlip.artifact.docRef)

        val bare = IxdaniaJsonParsers.parseAutoFixPack(
            JSONObject(
                """{"whtSavedFormatted": "99.00", "wht_recovery_certificate": {"corridor": "TN_IT"},
                    "buyer_mirror_artifact": {"applicable": true, "doc_ref": "MIR-1"}}""",
            ),
        )
        // No slip: the filename is just ".xml". An applicable mirror gets a fixed filename. A
        // certificate without applicable is dropped. The top-level "99.00" is still ignored and
        // replaced by "0.00", and the corridor defaults to TN.
        assertEquals(".xml", bare.sellerArtifact.filename)
        assertEquals("MIR-1", bare.buyerMirrorArtifact?.docRef)
        assertEquals("ixdania_mirror.xml", bare.buyerMirrorArtifact?.filename)
        assertNull(bare.whtCertificateArtifact)
        assertEquals("0.00", bare.whtSavedFormatted)
        assertEquals("TN", bare.corridor)
    }
}
