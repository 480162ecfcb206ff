/*
 * Renders a scrollable audit screen driven entirely by a PocketUiState snapshot. The user picks a
 * document or types text, runs an audit, and then sees a result card. The composable keeps no
 * state of its own beyond scroll position. Every input edit, document pick, audit run and auto-fix
 * request leaves through a callback, so nothing changes on screen until the caller writes an
 * updated state back. The loading, error and result fields decide which sections appear, and the
 * result's actions (upgrade link, XML export, message sharing) call ShareBridge and OcrAndQrHelper
 * directly with the current Android context.
 */
package com.ixdania.pocket.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdania.pocket.data.FirewallAuditResult
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketCopy
import com.ixdania.pocket.ui.PocketStrings
import com.ixdania.pocket.ui.PocketUiState
import com.ixdania.pocket.ui.theme.*

@Composable
fun ShareFirewallScreen(
    state: PocketUiState,
    copy: PocketCopy = PocketStrings.forLang("fr"),
    onInputChange: (String) -> Unit,
    onPickDocument: () -> Unit = {},
    onRunAudit: () -> Unit,
    onAutoFix: () -> Unit = {},
) {
    // The context is read once during composition because the onClick lambdas below run outside
    // composition, where CompositionLocals cannot be read; each lambda closes over this value.
    val context = LocalContext.current
    // verticalScroll comes before padding, so the 16dp padding belongs to the scrolled content and
    // scrolls with it rather than staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = copy.titleDtt, style = MaterialTheme.typography.headlineSmall)
        Text(
            text = copy.descDtt,
            style = MaterialTheme.typography.bodyMedium,
            color = inkSecondary,
        )
        // This button is disabled while isFirewallLoading is true, so no new document can be
        // picked mid-audit. The same flag gates the audit button below.
        OutlinedButton(
            onClick = onPickDocument,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isFirewallLoading,
        ) {
            Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(copy.importPdf)
        }
        // Copying into a local val lets the isNullOrBlank contract smart-cast it to a non-null
        // String for Text. A property read straight from state is not guaranteed to smart-cast.
        val firewallSourceBanner = state.firewallSourceBanner
        // A null, empty or whitespace-only banner hides the whole teal strip.
        if (!firewallSourceBanner.isNullOrBlank()) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = brandTealLight,
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(18.dp), tint = brandTeal)
                    Spacer(Modifier.width(8.dp))
                    Text(firewallSourceBanner, color = brandTeal, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // This is a controlled field: it shows state.firewallInput and sends each keystroke to
        // onInputChange. If the caller does not store the new text back into firewallInput, typed
        // characters will not appear. minLines = 4 keeps at least four rows of height even when
        // empty.
        OutlinedTextField(
            value = state.firewallInput,
            onValueChange = onInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(copy.auditInputHint) },
            minLines = 4,
        )

        // Big audit action button
        Button(
            onClick = onRunAudit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isFirewallLoading,
            colors = ButtonDefaults.buttonColors(containerColor = brandTeal),
        ) {
            // While loading, the button content becomes a spinner only, and enabled = false stops
            // onRunAudit from firing a second time.
            if (state.isFirewallLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(copy.auditBtn)
            }
        }

        // This uses the same local-copy pattern as the banner so the smart cast applies. A blank
        // error shows nothing.
        val firewallError = state.firewallError
        if (!firewallError.isNullOrBlank()) {
            Text(firewallError, color = statusDanger, fontSize = 13.sp)
        }

        // The error and result checks are independent, so an error message and a result card can
        // appear together if both are set in state.
        val result = state.firewallResult
        if (result != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = daylightSurface),
                border = BorderStroke(1.dp, daylightBorder),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // SpaceBetween pushes the corridor label to the left edge and the usage
                    // counter to the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(result.corridorLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        // Usage appears as used over limit followed by the badge. For example,
                        // docsUsed 2 and freeLimit 3 give "2/3 " plus trialBadge. The monospace
                        // font keeps the digits evenly spaced.
                        Text("${result.docsUsed}/${result.freeLimit} ${copy.trialBadge}", color = inkSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }

                    // WHT-Saved tile
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = statusEmeraldBg,
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(copy.labelWhtSavings, color = statusEmerald, fontSize = 12.sp)
                            Text(
                                result.whtSavedFormatted,
                                color = statusEmerald,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                            // The treaty line is omitted entirely when blank, so the tile shrinks
                            // to label and amount.
                            if (result.treaty.isNotBlank()) {
                                Text(result.treaty, color = inkSecondary, fontSize = 11.sp)
                            }
                        }
                    }

                    // A paywalled result only adds this upgrade panel. The savings tile above and
                    // the alerts, export and share sections below still render regardless of the
                    // flag.
                    if (result.paywalled) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = statusAmberBg,
                            border = BorderStroke(1.dp, statusAmber.copy(alpha = 0.4f)),
                        ) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Warning, contentDescription = null, tint = statusAmber, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text(copy.trialOver, fontWeight = FontWeight.Bold, color = statusAmber)
                                }
                                Text(
                                    text = copy.trialOverBody,
                                    fontSize = 12.sp,
                                )
                                // The link comes from result.upgradeUrl and opens through
                                // ShareBridge with the context captured at the top.
                                Button(
                                    onClick = { ShareBridge.openExternalUrl(context, result.upgradeUrl) },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = statusAmber),
                                ) { Text("Passer au Forfait Solo Tier 1") }
                            }
                        }
                    }

                    // The divider separates the summary tiles from the compliance alerts.
                    HorizontalDivider(color = daylightBorder)
                    // The arguments are passed by position, so their order must match the
                    // parameter order of ComplianceAlertsSection. The auto-fix flag, pack and
                    // callback are forwarded unchanged from state and the caller.
                    ComplianceAlertsSection(
                        result.issues,
                        copy.complianceTitle,
                        copy,
                        state.isAutoFixing,
                        state.autoFixPack,
                        onAutoFix,
                    )

                    // XML artefact
                    if (result.xmlContent.isNotBlank()) {
                        // This button exists only when xmlContent is non-blank. It hands the
                        // result's filename and content to OcrAndQrHelper.shareXmlFile, and the
                        // same filename is shown in the label.
                        OutlinedButton(
                            onClick = {
                                OcrAndQrHelper.shareXmlFile(
                                    context,
                                    result.xmlFilename,
                                    result.xmlContent,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Exporter XML conforme (${result.xmlFilename})")
                        }
                    }

                    // ── Share audit summary (WhatsApp / Telegram) ──
                    if (result.plainTextReply.isNotBlank()) {
                        // The divider and heading sit inside the plainTextReply check, so they
                        // disappear along with the share buttons when there is no reply text.
                        HorizontalDivider(color = daylightBorder)
                        Text(
                            text = copy.forwardSupplier,
                            color = inkSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) on both buttons splits the row width equally. softWrap =
                            // false keeps each label on a single line even on narrow screens.
                            Button(
                                onClick = {
                                    ShareBridge.shareToWhatsApp(
                                        context,
                                        result.plainTextReply,
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen),
                            ) { Text("WhatsApp", softWrap = false) }
                            // This sends the same plainTextReply as the previous button, routed
                            // through ShareBridge's Telegram share.
                            Button(
                                onClick = {
                                    ShareBridge.shareToTelegram(
                                        context,
                                        result.plainTextReply,
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = telegramBlue),
                            ) { Text("Telegram", softWrap = false) }
                        }
                    }
                    // This button sits outside the plainTextReply check, so it appears on every
                    // result card with a fixed destination.
                    OutlinedButton(
                        onClick = { ShareBridge.openExternalUrl(context, "https://t.me/SampleHelper") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Demander au @SampleHelper", softWrap = false)
                    }
                }
            }
        }
        // The trailing spacer, plus the column's 12dp spacing, leaves room below the last element
        // at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The preview uses a 360 by 780 dp canvas with a background and wraps an empty content block in
 * IxdaNiaPocketTheme.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 780)
@Composable
fun ShareFirewallScreenPreview() = IxdaNiaPocketTheme { }
