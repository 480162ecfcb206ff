/*
 * Renders the FiscLink QR verification screen as one scrolling column driven entirely by a
 * PocketUiState snapshot and three callbacks. Token text flows in from the camera-scan callback or
 * the text field, leaves through onTokenChange, and is checked when onVerify fires. The screen
 * then reacts to state: isQrLoading locks the action buttons, qrError shows a red message, and
 * qrResult shows a seal badge, details and share buttons. The only local state is the scroll
 * position and two remembered share lambdas.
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
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdania.pocket.data.ShareBridge
import com.ixdania.pocket.ui.PocketCopy
import com.ixdania.pocket.ui.PocketStrings
import com.ixdania.pocket.ui.PocketUiState
import com.ixdania.pocket.ui.theme.IxdaNiaPocketTheme
import com.ixdania.pocket.ui.theme.brandTeal
import com.ixdania.pocket.ui.theme.daylightBorder
import com.ixdania.pocket.ui.theme.daylightSurface
import com.ixdania.pocket.ui.theme.inkSecondary
import com.ixdania.pocket.ui.theme.statusDanger
import com.ixdania.pocket.ui.theme.statusDangerBg
import com.ixdania.pocket.ui.theme.statusEmerald
import com.ixdania.pocket.ui.theme.statusEmeraldBg
import com.ixdania.pocket.ui.theme.telegramBlue
import com.ixdania.pocket.ui.theme.whatsAppGreen

/**
 * Stateless composable: it never changes state itself, so the caller must update qrTokenInput,
 * isQrLoading, qrError and qrResult for anything on screen to change. The copy parameter defaults
 * to the French strings from PocketStrings.forLang("fr").
 */
@Composable
fun FiscLinkQrScreen(
    state: PocketUiState,
    copy: PocketCopy = PocketStrings.forLang("fr"),
    onTokenChange: (String) -> Unit,
    onScanCameraQr: () -> Unit,
    onVerify: () -> Unit
) {
    // The Android context is read once per composition and used only as a key and argument for the
    // share actions further down.
    val context = LocalContext.current

    // Vertical scrolling keeps the result card and share row reachable on short screens, because
    // the card can add several lines below the form.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            copy.titleFiscLink,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            copy.descFiscLink,
            color = inkSecondary,
            style = MaterialTheme.typography.bodyMedium
        )

        // The scan button is disabled while a verification is loading. This stops a camera scan
        // from replacing the token mid-check, but the text field below stays editable.
        OutlinedButton(
            onClick = onScanCameraQr,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isQrLoading
        ) {
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = copy.scanQr,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(copy.scanQr)
        }

        // A controlled field: it always shows state.qrTokenInput, and each keystroke goes to
        // onTokenChange. If the caller does not write the text back into state, typing has no
        // visible effect. minLines = 3 gives long tokens room to wrap.
        OutlinedTextField(
            value = state.qrTokenInput,
            onValueChange = onTokenChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(copy.tokenHint) },
            placeholder = { Text("…") },
            minLines = 3
        )

        // Verify is blocked while isQrLoading is true, so repeated taps cannot start overlapping
        // checks through this button.
        Button(
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isQrLoading,
            colors = ButtonDefaults.buttonColors(containerColor = brandTeal)
        ) {
            // During loading, a small white spinner replaces the icon and label inside the button.
            if (state.isQrLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    Icons.Default.QrCode2,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(copy.verifyBtn)
            }
        }

        // A null, empty or whitespace-only qrError shows nothing, so the caller can clear the
        // message with either null or "".
        state.qrError?.takeIf { it.isNotBlank() }?.let { err ->
            Text(
                err,
                color = statusDanger,
                fontSize = 13.sp
            )
        }

        // The whole result card exists only when qrResult is non-null. result.valid selects both
        // colour pairs used below: emerald for a valid seal, danger red for an invalid one.
        state.qrResult?.let { result ->
            val badgeBg = if (result.valid) statusEmeraldBg else statusDangerBg
            val badgeFg = if (result.valid) statusEmerald else statusDanger
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = daylightSurface),
                border = BorderStroke(1.dp, daylightBorder)
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = badgeBg
                    ) {
                        Row(
                            Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The badge icon follows the same valid flag as the colours, so a
                            // valid result shows the Verified icon with emerald tint and an
                            // invalid one shows the Error icon in red.
                            Icon(
                                imageVector = if (result.valid) {
                                    Icons.Default.Verified
                                } else {
                                    Icons.Default.Error
                                },
                                contentDescription = null,
                                tint = badgeFg
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = if (result.valid) {
                                    copy.sealValid
                                } else {
                                    copy.sealInvalid
                                },
                                color = badgeFg,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Details appear only when the result has a non-blank ref. An invalid result
                    // with an empty reference therefore shows just the red badge.
                    if (result.ref.isNotBlank()) {
                        HorizontalDivider(color = daylightBorder)
                        // These detail labels are fixed French strings and do not come from copy,
                        // so they stay French whatever language copy uses.
                        Text(
                            "Référence : ${result.ref}",
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        Text(
                            "Corridor : ${result.corridor} · Devise : ${result.currency}",
                            fontSize = 13.sp
                        )
                        Text(
                            "Émetteur : ${result.seller}",
                            color = inkSecondary,
                            fontSize = 13.sp
                        )
                        Text(
                            "Contrepartie : ${result.buyer}",
                            color = inkSecondary,
                            fontSize = 13.sp
                        )
                        // The seal is printed as given under a SHA-256 label. It uses a smaller
                        // monospace font so long hex-like values stay readable.
                        Text(
                            "Empreinte SHA-256 : ${result.seal}",
                            color = inkSecondary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    // Sharing is offered only for a verified token that is still in the input field
                    if (result.valid && state.qrTokenInput.isNotBlank()) {
                        // The token for sharing comes from the current input field, not from the
                        // result, and is trimmed so stray leading or trailing whitespace does not
                        // reach the link.
                        val token = state.qrTokenInput.trim()
                        // The link is built by placing the trimmed token directly after the
                        // fisclink= query key. This code applies no encoding step.
                        val verifyUrl = "https://pocket-app.example/pocket?fisclink=$token"
                        // For ref "A1" and seal "S", shareText is three lines: the verified line
                        // with (A1), then "Sceau: S", then "Lien: " followed by the link. The last
                        // line has no trailing newline.
                        val shareText = buildString {
                            appendLine("✅ Jeton FiscLink vérifié (${result.ref})")
                            appendLine("Sceau: ${result.seal}")
                            append("Lien: $verifyUrl")
                        }

                        // The lambda is remembered with context and shareText as keys. It keeps
                        // the same identity across recompositions and is rebuilt only when the
                        // text or context changes, so it always shares the current text.
                        val onWhatsApp = remember(context, shareText) {
                            { ShareBridge.shareToWhatsApp(context, shareText) }
                        }
                        val onTelegram = remember(context, shareText) {
                            { ShareBridge.shareToTelegram(context, shareText) }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Both share buttons use weight(1f), so they split the row width
                            // equally whatever the label lengths.
                            Button(
                                onClick = onWhatsApp,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)
                            ) {
                                Icon(
                                    Icons.Default.Share,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("WhatsApp")
                            }
                            // Telegram sharing mirrors the WhatsApp button. Only the colour, icon,
                            // label and bridge call differ.
                            Button(
                                onClick = onTelegram,
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = telegramBlue)
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("Telegram")
                            }
                        }
                    }
                }
            }
        }

        // A trailing 24.dp spacer adds room below the last element at the bottom of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The preview wraps the screen in the app theme, so it shows brand colours and typography.
 */
@Preview(showBackground = true)
@Composable
fun FiscLinkQrScreenPreview() {
    IxdaNiaPocketTheme {
        // Only qrTokenInput is set, and every other PocketUiState field keeps its default. The
        // preview uses the default French copy, and all callbacks are no-ops, so taps do nothing.
        FiscLinkQrScreen(
            state = PocketUiState(qrTokenInput = "eyJ0eXAiOiJRVCJ9.sample.sig"),
            onTokenChange = {},
            onScanCameraQr = {},
            onVerify = {}
        )
    }
}
