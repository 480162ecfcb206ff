/*
 * Renders one amber card per alert, then a full-width Auto-Fix button, then, once a pack exists, a
 * green panel of export buttons. The composable keeps no state of its own: the caller flips
 * isAutoFixing around onAutoFix and later passes the resulting pack. Each XML button writes its
 * artifact into the cache and opens the share chooser through OcrAndQrHelper.shareXmlFile. The
 * accountant button instead hands plain text to ShareBridge.shareGeneric.
 */
package com.ixdania.pocket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdania.pocket.data.AutoFixPackResult
import com.ixdania.pocket.data.ComplianceAlert
import com.ixdania.pocket.data.OcrAndQrHelper
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketCopy
import com.ixdania.pocket.ui.theme.brandTeal
import com.ixdania.pocket.ui.theme.inkSecondary
import com.ixdania.pocket.ui.theme.statusAmber
import com.ixdania.pocket.ui.theme.statusAmberBg
import com.ixdania.pocket.ui.theme.statusEmerald
import com.ixdania.pocket.ui.theme.statusEmeraldBg

/**
 * Compliance alerts of a slip or an audit, the Auto-Fix button, and once a repair pack is there
 * its exports: the seller XML, the buyer mirror XML and the WHT certificate when present, and the
 * dossier for the accountant. Without a title, copy.complianceTitle heads the alerts.
 */
@Composable
fun ComplianceAlertsSection(
    alerts: List<ComplianceAlert>,
    title: String? = null,
    copy: PocketCopy,
    isAutoFixing: Boolean,
    autoFixPack: AutoFixPackResult?,
    onAutoFix: () -> Unit,
) {
    // Read once per composition and captured by the export lambdas; shareXmlFile needs it for the
    // cache folder, the FileProvider authority and startActivity. Its chooser carries
    // FLAG_ACTIVITY_NEW_TASK, so a non-activity context can start it too.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With an empty list the heading and cards are skipped, but the Auto-Fix button below
        // still shows, so a fix can be asked for without any alert.
        if (alerts.isNotEmpty()) {
            Text(title ?: copy.complianceTitle, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Cards follow the list order as given; nothing here sorts them by severity.
            alerts.forEach { alert ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = statusAmberBg,
                    border = BorderStroke(1.dp, statusAmber.copy(alpha = 0.3f)),
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        // The header joins severity and code, e.g. "HIGH · CHECK" for an alert the
                        // parser built from a bare string entry.
                        Text(
                            "${alert.severity} · ${alert.code}",
                            color = statusAmber,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Text(alert.message, fontSize = 12.sp)
                        // A blank correction leaves only the message.
                        if (alert.correction.isNotBlank()) {
                            Text("→ ${alert.correction}", color = inkSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        // Disabled while a fix runs, so a second tap cannot send the text twice.
        Button(
            onClick = onAutoFix,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isAutoFixing,
            colors = ButtonDefaults.buttonColors(containerColor = brandTeal),
        ) {
            // The spinner replaces the label instead of sitting beside it; together with the
            // disabled state, it is the only sign that a fix is running.
            if (isAutoFixing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(copy.autoFixBtn, fontSize = 13.sp)
            }
        }

        // The panel depends only on autoFixPack, not on the alerts, so it stays visible, even
        // after the alert list empties, for as long as the caller keeps passing a pack.
        autoFixPack?.let { pack ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = statusEmeraldBg) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(copy.repairTitle, color = statusEmerald, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The seller XML is always offered. Its filename comes from the pack and can
                    // be just ".xml" when the server gave no doc_ref. shareXmlFile writes it into
                    // cache/exports, overwriting an earlier file of the same name.
                    PackExportButton(copy.downloadXml) {
                        OcrAndQrHelper.shareXmlFile(context, pack.sellerArtifact.filename, pack.sellerArtifact.payload)
                    }
                    // No button at all when the mirror is null, which the parser returns for a
                    // mirror marked not applicable.
                    pack.buyerMirrorArtifact?.let { mirror ->
                        PackExportButton(copy.downloadBuyerXml) {
                            OcrAndQrHelper.shareXmlFile(context, mirror.filename, mirror.payload)
                        }
                    }
                    // Likewise the certificate button appears only when the pack carries a
                    // certificate; the parser drops one not marked applicable.
                    pack.whtCertificateArtifact?.let { cert ->
                        PackExportButton(copy.downloadCert) {
                            OcrAndQrHelper.shareXmlFile(context, cert.filename, cert.payload)
                        }
                    }
                    // Unlike the buttons above, this one shares no file, only the pack's
                    // cabinetHandoffMessage as text.
                    Button(
                        onClick = { ShareBridge.shareGeneric(context, pack.cabinetHandoffMessage) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = statusEmerald),
                    ) {
                        // A null content description marks the icon as decorative; the label
                        // beside it carries the meaning.
                        Icon(Icons.Default.Send, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(copy.sendAccountant, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Full-width outlined button with a document icon; it only forwards onClick, so what gets exported
 * is fixed by the lambda each call site captures.
 */
@Composable
private fun PackExportButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Description, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 12.sp)
    }
}
