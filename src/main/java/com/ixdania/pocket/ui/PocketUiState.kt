/*
 * Holds the whole screen state of the pocket UI as one immutable value: the active tab, the
 * country and language choices, and for each feature (scan, auto-fix, firewall audit, QR check,
 * offline drafts, readiness, account) its input, loading flag, result and error. Every property is
 * a val, so state changes by copying with new values.
 */
package com.ixdania.pocket.ui

import com.ixdania.pocket.data.AutoFixPackResult
import com.ixdania.pocket.data.CanonicalPricingCatalog
import com.ixdania.pocket.data.CanonicalTier
import com.ixdania.pocket.data.FirewallAuditResult
import com.ixdania.pocket.data.OfflineDraft
import com.ixdania.pocket.data.QrVerifyResult
import com.ixdania.pocket.data.Readiness2027Result
import com.ixdania.pocket.data.ScanTalkResult

/**
 * Result and error fields are null until set. The tiers default is computed for "TN" only, so
 * changing selectedCountry in a copy leaves tiers as they were.
 */
data class PocketUiState(
    val activeTab: PocketTab = PocketTab.SCAN_TALK,
    val selectedCountry: String = "TN",
    val selectedBuyerCountry: String? = null,
    val selectedLanguage: String = "fr",
    val scanInput: String = DEFAULT_SCAN_PLACEHOLDER,
    val isScanLoading: Boolean = false,
    val isOcrRunning: Boolean = false,
    val isAutoFixing: Boolean = false,
    val scanResult: ScanTalkResult? = null,
    val autoFixPack: AutoFixPackResult? = null,
    val scanError: String? = null,
    val firewallInput: String = "Invoice 10000 EUR consulting from Tunisia MF 1234567A/A/M/000 " +
        "to Italy P.IVA 01234567897",
    val firewallFilename: String = "whatsapp_invoice.txt",
    val firewallSourceBanner: String? = null,
    val isFirewallLoading: Boolean = false,
    val firewallResult: FirewallAuditResult? = null,
    val firewallError: String? = null,
    val qrTokenInput: String = "",
    val isQrLoading: Boolean = false,
    val qrResult: QrVerifyResult? = null,
    val qrError: String? = null,
    val offlineDrafts: List<OfflineDraft> = emptyList(),
    val isSyncingQueue: Boolean = false,
    val readinessResult: Readiness2027Result? = null,
    val isReadinessLoading: Boolean = false,
    val tiers: List<CanonicalTier> = CanonicalPricingCatalog.tiersForCountry("TN"),
    val accountEmail: String = "",
    val accountApiKey: String = "",
    val accountTierLabel: String = "",
    val accountIsPaid: Boolean = false,
    val statusToast: String? = null,
    val toastId: Long = 0,
) {
    companion object {
        /**
         * Kept as a constant so code outside the class can use the same text as the scanInput
         * default.
         */
        const val DEFAULT_SCAN_PLACEHOLDER = "Facture conseil IT 1200 TND MF 1234567A/A/M/000"
    }
}
