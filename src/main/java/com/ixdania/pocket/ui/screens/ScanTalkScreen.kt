/*
 * Renders one scrolling screen where the user picks a seller country, an optional buyer country
 * and a dictation language, fills in invoice text by typing, camera, gallery or voice, and submits
 * it. Everything shown is read from the PocketUiState passed in, and the selection, input, OCR,
 * submit, auto-fix and draft actions go back out through callbacks. The only state kept here is
 * scroll positions and a remembered QR bitmap. Once state.scanResult is set, a result card lists
 * amounts, compliance alerts, a QR code, the payload, portal handoff buttons and messaging share
 * buttons, and those last actions call helper objects directly with the LocalContext. AmountRow
 * lays out each label and value line of that card.
 */
package com.ixdania.pocket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.OfficialPortalDirectory
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketCopy
import com.ixdania.pocket.ui.PocketStrings
import com.ixdania.pocket.ui.PocketUiState
import com.ixdania.pocket.ui.theme.brandTeal
import com.ixdania.pocket.ui.theme.daylightBorder
import com.ixdania.pocket.ui.theme.daylightSurface
import com.ixdania.pocket.ui.theme.daylightSurfaceAlt
import com.ixdania.pocket.ui.theme.inkSecondary
import com.ixdania.pocket.ui.theme.statusDanger
import com.ixdania.pocket.ui.theme.statusDangerBg
import com.ixdania.pocket.ui.theme.statusEmerald
import com.ixdania.pocket.ui.theme.statusEmeraldBg
import com.ixdania.pocket.ui.theme.telegramBlue
import com.ixdania.pocket.ui.theme.IxdaNiaPocketTheme
import com.ixdania.pocket.ui.theme.whatsAppGreen

/**
 * Seller codes in chip order; the buyer row reuses the same list minus the current seller, so
 * adding a code here adds a chip to both rows.
 */
private val SUPPORTED_COUNTRIES = listOf("TN", "IT", "FR", "MA", "SA", "AE", "EG")
/**
 * Each pair is (code passed to onSelectLanguage and compared with state.selectedLanguage, label
 * shown on the chip).
 */
private val VOICE_LANGUAGES = listOf("fr" to "FR", "ar" to "AR", "it" to "IT", "en" to "EN")

/**
 * Stateless screen: a chip, field or spinner changes only after the caller updates state in answer
 * to a callback. copy defaults to the French strings, and onSelectBuyerCountry and onAutoFix
 * default to no-ops, so a caller that omits them gets buyer chips and auto-fix that do nothing.
 */
@Composable
fun ScanTalkScreen(
    state: PocketUiState,
    copy: PocketCopy = PocketStrings.forLang("fr"),
    onSelectCountry: (String) -> Unit,
    onSelectBuyerCountry: (String?) -> Unit = {},
    onSelectLanguage: (String) -> Unit,
    onInputChange: (String) -> Unit,
    onClearInput: () -> Unit,
    onStartCameraOcr: () -> Unit,
    onPickGalleryOcr: () -> Unit,
    onStartVoiceDictation: () -> Unit,
    onSubmit: () -> Unit,
    onAutoFix: () -> Unit = {},
    onSaveOffline: () -> Unit,
) {
    // Read during composition and captured by the click lambdas below that share files, open URLs
    // and send to messaging apps.
    val context = LocalContext.current

    // The result card can be much taller than the screen, hence the vertical scroll; padding comes
    // after verticalScroll, so it sits inside the scrolled content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(copy.titleScan, style = MaterialTheme.typography.headlineSmall)
        Text(copy.descScan, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)

        // Seven chips can be wider than a phone, so the row scrolls sideways; a chip is selected
        // only when state.selectedCountry equals its code, so an unknown code selects none.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SUPPORTED_COUNTRIES.forEach { code ->
                FilterChip(
                    selected = state.selectedCountry == code,
                    onClick = { onSelectCountry(code) },
                    label = { Text(code, fontWeight = FontWeight.SemiBold) },
                )
            }
        }

        // Destination corridor (buyer country). null = local declaration.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This label is a fixed literal rather than a copy field, so it stays the same in
            // every language.
            Text("Client :", color = inkSecondary, fontSize = 12.sp)
            // The null choice is the local case; its label shows the seller code, e.g. "Local
            // (TN)" when TN is selected.
            FilterChip(
                selected = state.selectedBuyerCountry == null,
                onClick = { onSelectBuyerCountry(null) },
                label = { Text("Local (${state.selectedCountry})", fontSize = 11.sp) },
            )
            // The seller is dropped from the buyer choices, e.g. seller "TN" leaves six chips IT
            // to EG. The buyer selection is not reset here, so if the seller is switched to the
            // country already chosen as buyer, no chip in this row appears selected.
            SUPPORTED_COUNTRIES.filter { it != state.selectedCountry }.forEach { code ->
                val label = if (code == "IT") "IT (SdI)" else code
                FilterChip(
                    selected = state.selectedBuyerCountry == code,
                    onClick = { onSelectBuyerCountry(code) },
                    label = { Text("→ $label", fontSize = 11.sp) },
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(copy.langPickerLabel, color = inkSecondary, fontSize = 12.sp)
            // Destructures each pair into the code sent out and the short label shown.
            VOICE_LANGUAGES.forEach { (code, label) ->
                FilterChip(
                    selected = state.selectedLanguage == code,
                    onClick = { onSelectLanguage(code) },
                    label = { Text(label, fontSize = 11.sp) },
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both OCR buttons are disabled while state.isOcrRunning is true; the dictation button
            // below has no enabled condition, so it stays clickable during OCR.
            OutlinedButton(
                onClick = onStartCameraOcr,
                modifier = Modifier.weight(1f),
                enabled = !state.isOcrRunning,
            ) {
                Icon(Icons.Default.CameraAlt, copy.cameraOcr, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(copy.cameraOcr, fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = onPickGalleryOcr,
                modifier = Modifier.weight(1f),
                enabled = !state.isOcrRunning,
            ) {
                // The gallery button uses copy.pdfOcr for both its icon description and its text.
                Icon(Icons.Default.PhotoLibrary, copy.pdfOcr, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(copy.pdfOcr, fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = onStartVoiceDictation,
                modifier = Modifier.weight(1f),
            ) {
                Icon(Icons.Default.Mic, copy.dictate, Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(copy.dictate, fontSize = 12.sp)
            }
        }

        // Progress line shown only while OCR runs; it sits between the buttons and the field the
        // OCR fills.
        if (state.isOcrRunning) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = brandTeal, strokeWidth = 2.dp)
                Text(copy.ocrBusy, color = brandTeal, fontSize = 12.sp)
            }
        }

        // Controlled field: its text is always state.scanInput, so a keystroke appears only after
        // onInputChange feeds it back into state.
        OutlinedTextField(
            value = state.scanInput,
            onValueChange = onInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(copy.invoiceHint) },
            placeholder = { Text(copy.invoicePlaceholder) },
            trailingIcon = {
                if (state.scanInput.isNotEmpty()) {
                    // The clear icon exists only for non-empty input; its content description is a
                    // fixed literal, not a copy string.
                    IconButton(onClick = onClearInput) {
                        Icon(Icons.Default.Clear, "Effacer")
                    }
                }
            },
            minLines = 3,
        )

        // Submit is blocked while a scan is loading or OCR is still running, so a request never
        // starts on half-filled text; while loading, the spinner replaces the label.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isScanLoading && !state.isOcrRunning,
            colors = ButtonDefaults.buttonColors(containerColor = brandTeal),
        ) {
            if (state.isScanLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(copy.generateBtn)
            }
        }

        OutlinedButton(
            onClick = onSaveOffline,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.CloudOff, null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // The label carries the current draft count, e.g. three drafts show the save text
            // followed by "(3)"; the button has no enabled condition, even for empty input.
            Text("${copy.saveDraftBtn} (${state.offlineDrafts.size})")
        }

        // A null, empty or whitespace-only error shows nothing.
        state.scanError?.takeIf { it.isNotBlank() }?.let { error ->
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = statusDangerBg,
                border = BorderStroke(1.dp, statusDanger.copy(alpha = 0.3f)),
            ) {
                Text(
                    error,
                    modifier = Modifier.padding(12.dp),
                    color = statusDanger,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The whole result card, and the QR and handoff work inside it, exists only while
        // scanResult is non-null.
        state.scanResult?.let { result ->
            val qrBitmap = remember(result.fiscLink.importUrl) {
                // remember keyed on importUrl builds the bitmap once per URL instead of on every
                // recomposition; it is requested at size 360 and drawn at 164.dp below.
                OcrAndQrHelper.generateQrBitmap(result.fiscLink.importUrl, size = 360)
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = daylightSurface),
                border = BorderStroke(1.dp, daylightBorder),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            result.artifact.docRef,
                            color = brandTeal,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        // A 999.dp corner radius turns the badge into a pill at any height.
                        Surface(shape = RoundedCornerShape(999.dp), color = statusEmeraldBg) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Default.Verified, null, Modifier.size(14.dp), tint = statusEmerald)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    result.artifact.formatLabel,
                                    color = statusEmerald,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    Text(
                        "${result.statute} · ${result.authorityPortal}",
                        color = inkSecondary,
                        fontSize = 12.sp,
                    )

                    HorizontalDivider(color = daylightBorder)

                    // Values arrive pre-formatted and only get the currency appended; the rate
                    // goes into the label, e.g. a vatRatePercent of 19 shows as "(19%)".
                    AmountRow(copy.labelHT, "${result.amounts.htFormatted} ${result.amounts.currency}")
                    AmountRow("${copy.labelVAT} (${result.amounts.vatRatePercent}%)", "${result.amounts.vatFormatted} ${result.amounts.currency}")
                    AmountRow(copy.labelStamp, "${result.amounts.stampFormatted} ${result.amounts.currency}")
                    AmountRow(copy.labelGross, "${result.amounts.ttcFormatted} ${result.amounts.currency}", bold = true)
                    // The minus sign is added here, in front of whatever withholdingFormatted
                    // holds, so the row reads as a deduction from the gross line.
                    AmountRow(
                        "${copy.labelWht} (${result.amounts.withholdingRatePercent}%)",
                        "-${result.amounts.withholdingFormatted} ${result.amounts.currency}",
                    )
                    // Net payable is the only row with both bold text and a highlight colour.
                    AmountRow(
                        copy.labelNet,
                        "${result.amounts.netPayableFormatted} ${result.amounts.currency}",
                        bold = true,
                        highlight = brandTeal,
                    )

                    HorizontalDivider(color = daylightBorder)

                    // The auto-fix flags come from the screen state, not from the result, so the
                    // section reflects the current run even on an older result.
                    ComplianceAlertsSection(
                        alerts = result.complianceAlerts,
                        copy = copy,
                        isAutoFixing = state.isAutoFixing,
                        autoFixPack = state.autoFixPack,
                        onAutoFix = onAutoFix,
                    )

                    // The helper can return null; the QR block and its divider are then skipped
                    // while the rest of the card still shows.
                    if (qrBitmap != null) {
                        HorizontalDivider(color = daylightBorder)
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Image(
                                bitmap = qrBitmap.asImageBitmap(),
                                contentDescription = "FiscLink QR Code",
                                modifier = Modifier.size(164.dp),
                            )
                            // The seal value is printed unchanged next to the fixed caption.
                            Text(
                                "QR FiscLink HMAC-SHA256 · ${result.fiscLink.seal}",
                                color = inkSecondary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }

                    // The preview and XML share button appear only when the payload has
                    // non-whitespace content.
                    if (result.artifact.payload.isNotBlank()) {
                        Surface(shape = RoundedCornerShape(8.dp), color = daylightSurfaceAlt) {
                            // Shows at most 420 characters. A 1000-character payload shows its
                            // first 420 plus a "..." line, and one of exactly 420 shows whole with
                            // no marker.
                            Text(
                                result.artifact.payload.take(420) + if (result.artifact.payload.length > 420) "\n..." else "",
                                modifier = Modifier.padding(10.dp),
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // Shares the full payload, not the truncated preview, under a name built
                        // from docRef and formatId, e.g. "A1" and "x" give "A1_x.xml".
                        OutlinedButton(
                            onClick = {
                                OcrAndQrHelper.shareXmlFile(
                                    context = context,
                                    fileName = "${result.artifact.docRef}_${result.artifact.formatId}.xml",
                                    xmlContent = result.artifact.payload,
                                    shareText = ShareBridge.formatSlipForMessaging(result),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Default.Description, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(copy.downloadXml)
                        }
                    }

                    // Looked up on every recomposition from the current chips, so changing seller
                    // or buyer after a result changes these portal buttons while the amounts above
                    // stay from the earlier result.
                    val handoff = OfficialPortalDirectory.forCorridor(
                        sellerCountry = state.selectedCountry,
                        buyerCountry = state.selectedBuyerCountry,
                    )
                    HorizontalDivider(color = daylightBorder)
                    Text(handoff.signingNote, color = inkSecondary, fontSize = 12.sp)
                    Button(
                        onClick = { ShareBridge.openExternalUrl(context, handoff.primaryUrl) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = brandTeal),
                    ) {
                        Text(handoff.primaryLabel, fontSize = 13.sp)
                    }
                    // The secondary button needs both a non-blank label and a non-blank URL; if
                    // either is missing, only the primary button shows.
                    if (!handoff.secondaryLabel.isNullOrBlank() && !handoff.secondaryUrl.isNullOrBlank()) {
                        OutlinedButton(
                            onClick = { ShareBridge.openExternalUrl(context, handoff.secondaryUrl) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(handoff.secondaryLabel, fontSize = 13.sp)
                        }
                    }

                    // Built once per composition and shared by both messaging buttons; the XML
                    // share above builds its own copy at click time.
                    val formattedSlip = ShareBridge.formatSlipForMessaging(result)
                    HorizontalDivider(color = daylightBorder)
                    Text(copy.shareSlipPrompt, color = inkSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1f on each button splits the row evenly between the two apps.
                        Button(
                            onClick = { ShareBridge.shareToWhatsApp(context, formattedSlip) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen),
                        ) {
                            Icon(Icons.Default.Send, "WhatsApp", Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("WhatsApp", fontSize = 12.sp)
                        }
                        Button(
                            onClick = { ShareBridge.shareToTelegram(context, formattedSlip) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = telegramBlue),
                        ) {
                            Icon(Icons.Default.Send, "Telegram", Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Telegram", fontSize = 12.sp)
                        }
                    }

                    // Closing note at the foot of the result card, in the small secondary style.
                    Text(copy.deterministicNote, color = inkSecondary, fontSize = 11.sp)
                }
            }
        }

        // Extra space so the last control is not flush with the bottom edge when scrolled to the
        // end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Lays out one label on the left and one value on the right. bold darkens and thickens both texts,
 * and highlight overrides only the value colour, falling back to onSurface. The value is
 * monospace, so right-aligned figures line up digit for digit across rows.
 */
@Composable
private fun AmountRow(label: String, value: String, bold: Boolean = false, highlight: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = if (bold) MaterialTheme.colorScheme.onSurface else inkSecondary,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            value,
            color = highlight ?: MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Renders the screen with a default PocketUiState, the French copy default and no-op callbacks;
 * the result card appears in the preview only if that default state carries a scanResult.
 */
@Preview(showBackground = true)
@Composable
fun ScanTalkScreenPreview() {
    IxdaNiaPocketTheme {
        ScanTalkScreen(
            state = PocketUiState(),
            onSelectCountry = {},
            onSelectBuyerCountry = {},
            onSelectLanguage = {},
            onInputChange = {},
            onClearInput = {},
            onStartCameraOcr = {},
            onPickGalleryOcr = {},
            onStartVoiceDictation = {},
            onSubmit = {},
            onAutoFix = {},
            onSaveOffline = {},
        )
    }
}
