/*
 * Builds one scrollable screen with four blocks: linking an account, a list of offline drafts, a
 * readiness check and the pricing tiers. It draws everything from a single PocketUiState snapshot
 * and sends every user action out through callbacks, so the caller does the saving, syncing,
 * deleting and network work. The screen itself keeps only UI state: the two text inputs, whether
 * the account form is in edit mode, and whether the tier cards are shown. That local state is
 * remembered against fields of the snapshot, so when the caller sends new account values the
 * inputs and flags are worked out again. A preview renders a linked sample account with one draft.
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
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdania.pocket.data.OfflineDraft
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
import com.ixdania.pocket.ui.theme.statusEmerald
import com.ixdania.pocket.ui.theme.statusEmeraldBg

/**
 * The copy parameter defaults to the strings PocketStrings returns for "fr". The two account
 * callbacks default to no-ops, so Save and Sign out change only local flags unless the caller
 * passes real handlers.
 */
@Composable
fun QueueAndPlansScreen(
    state: PocketUiState,
    copy: PocketCopy = PocketStrings.forLang("fr"),
    onSaveAccount: (String, String) -> Unit = { _, _ -> },
    onClearAccount: () -> Unit = {},
    onSyncDraft: (OfflineDraft) -> Unit,
    onDeleteDraft: (String) -> Unit,
    onRunReadinessCheck: () -> Unit
) {
    val context = LocalContext.current
    // Linked status depends only on a non-blank email; a blank API key still counts as linked.
    val isLinked = state.accountEmail.isNotBlank()
    // Keyed on the stored email, so when the caller changes it the field resets to the new value
    // and any unsaved typing is lost.
    var emailInput by remember(state.accountEmail) { mutableStateOf(state.accountEmail) }
    // Keyed the same way on the stored API key, so a new key from the caller replaces whatever is
    // typed.
    var apiKeyInput by remember(state.accountApiKey) { mutableStateOf(state.accountApiKey) }
    // Edit mode starts on when there is no linked account. Whenever linked status flips, it is
    // recomputed as !isLinked, which overrides the last button press.
    var isEditingAccount by remember(isLinked) { mutableStateOf(!isLinked) }
    // Tier cards start visible for an unlinked user and hidden for a linked one. Because
    // accountIsPaid is also a key, a change in paid status resets the flag to !isLinked even if
    // the user had toggled it.
    var showPricingCards by remember(isLinked, state.accountIsPaid) { mutableStateOf(!isLinked) }

    // Scroll comes before padding, so the 16dp inset scrolls along with the content instead of
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(text = copy.titleAccount, style = MaterialTheme.typography.headlineSmall)

        // --- CARTE COMPTE : Email + Clé API ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = daylightSurface),
            border = BorderStroke(1.dp, daylightBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(18.dp), tint = brandTeal)
                    Spacer(Modifier.width(6.dp))
                    Text(copy.accountTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // The read-only summary appears only when linked and not editing. An unlinked
                // account always gets the form, whatever isEditingAccount holds.
                if (isLinked && !isEditingAccount) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = statusEmeraldBg
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shows the stored email from state, not the text being edited, so it
                            // reflects what the caller accepted.
                            Text("${copy.accountLinkedPrefix} ${state.accountEmail}", color = statusEmerald, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // The tier label line is left out when the label is blank.
                            if (state.accountTierLabel.isNotBlank()) {
                                Text(state.accountTierLabel, color = brandTeal, fontSize = 12.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Editing only flips the local flag. The inputs already hold the stored
                        // values through their remember keys.
                        OutlinedButton(onClick = { isEditingAccount = true }, modifier = Modifier.weight(1f)) {
                            Text(copy.editAccount, fontSize = 13.sp)
                        }
                        // Calls onClearAccount first, then forces edit mode. If the caller then
                        // blanks the email, the isLinked key recomputes edit mode to true anyway.
                        OutlinedButton(onClick = { onClearAccount(); isEditingAccount = true }, modifier = Modifier.weight(1f)) {
                            Text(copy.signOut, color = statusDanger, fontSize = 13.sp)
                        }
                    }
                } else {
                    Text(copy.accountDesc, color = inkSecondary, fontSize = 12.sp)
                    OutlinedTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it },
                        label = { Text(copy.accountEmail) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // The password transformation only masks what is drawn; apiKeyInput keeps the
                    // plain text and passes it to onSaveAccount as is.
                    OutlinedTextField(
                        value = apiKeyInput,
                        onValueChange = { apiKeyInput = it },
                        label = { Text(copy.accountApiKey) },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Save does nothing while the email is blank, but a blank API key is accepted.
                    // On a first link, both flags are set here and then recomputed to the same
                    // false values when isLinked flips from false to true.
                    Button(
                        onClick = {
                            if (emailInput.isNotBlank()) {
                                onSaveAccount(emailInput, apiKeyInput)
                                isEditingAccount = false
                                showPricingCards = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = brandTeal)
                    ) {
                        Text(copy.saveAccount, fontSize = 13.sp)
                    }
                }
            }
        }

        // --- CARTE OFFLINE DRAFTS ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = daylightSurface),
            border = BorderStroke(1.dp, daylightBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading shows the draft count, for example "(3)" for three queued drafts.
                Text(
                    "${copy.draftsTitle} (${state.offlineDrafts.size})",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // An empty list shows a placeholder instead of rows.
                if (state.offlineDrafts.isEmpty()) {
                    Text(copy.draftsEmpty, color = inkSecondary, fontSize = 13.sp)
                } else {
                    // A divider goes above every row, including the first, so the list is set off
                    // from the heading.
                    state.offlineDrafts.forEach { draft ->
                        HorizontalDivider(color = daylightBorder)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The country tag goes before the text, and the whole line is cut
                                // to two lines so long drafts keep rows compact.
                                Text("[${draft.country}] ${draft.text}", fontSize = 13.sp, maxLines = 2)
                                Text(draft.id, fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = inkSecondary)
                            }
                            Row {
                                // Sync is turned off for every row while the queue is syncing, and
                                // the whole draft goes to the caller.
                                IconButton(onClick = { onSyncDraft(draft) }, enabled = !state.isSyncingQueue) {
                                    Icon(Icons.Default.CloudUpload, contentDescription = "Sync", tint = brandTeal)
                                }
                                // Delete stays enabled even during a sync and passes only the
                                // draft id, leaving the caller to look the draft up.
                                IconButton(onClick = { onDeleteDraft(draft.id) }) {
                                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = statusDanger)
                                }
                            }
                        }
                    }
                }
            }
        }

        // --- CARTE READINESS CHECKER ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = daylightSurface),
            border = BorderStroke(1.dp, daylightBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The heading names state.selectedCountry, so the check reads as covering the
                // country currently selected in state.
                Text(
                    "${copy.audit2027Title} (${state.selectedCountry})",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // The button is disabled while loading, so repeated taps cannot start a second
                // check. The icon and label are replaced by a spinner until isReadinessLoading
                // clears.
                Button(
                    onClick = onRunReadinessCheck,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isReadinessLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = brandTeal)
                ) {
                    if (state.isReadinessLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.FactCheck, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(copy.audit2027Btn)
                    }
                }
                // Reading the result into a local lets the null check cover every field read
                // below.
                val res = state.readinessResult
                // With no result yet, only the heading and button are shown.
                if (res != null) {
                    Text(
                        "${res.deadline} · ${res.mandate}",
                        color = brandTeal,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Each key requirement gets its own check-marked line, in list order.
                    res.keyRequirements.forEach { req ->
                        Text("✓ $req", fontSize = 12.sp)
                    }
                    // The recommended tier is upper-cased and followed by price, currency and
                    // monthly document quota, for example "PRO (29 EUR / 500 docs/mois)".
                    Text(
                        "${res.recommendedTier.uppercase()} (${res.tierPrice} ${res.currency} / ${res.tierQuotaDocs} docs/mois)",
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // --- BOUTON TOGGLE TARIFS ---
        if (state.accountEmail.isNotBlank()) {
            // The toggle is shown only with a non-blank email, the same test as isLinked. Unlinked
            // users instead see the cards through the flag's default of true, with no way to hide
            // them.
            OutlinedButton(
                onClick = { showPricingCards = !showPricingCards },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label matches the current visibility, so a single button both shows and
                // hides the tiers.
                Text(if (showPricingCards) copy.hideTiers else copy.toggleTiers)
            }
        }

        // --- DYNAMIC LISTED TIERS DE TARIFICATION ---
        if (showPricingCards) {
            // The tiers heading names the same selected country as the readiness card.
            Text("${copy.tiersTitle} (${state.selectedCountry})", style = MaterialTheme.typography.titleMedium)
            // One card per entry in state.tiers, in list order; an empty list shows only the
            // heading.
            state.tiers.forEach { tier ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = daylightSurface),
                border = BorderStroke(1.dp, daylightBorder)
            ) {
                // The name and price sit at opposite ends of one row, with the quota, summary and
                // checkout button stacked below.
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = tier.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(tier.priceDisplay, color = brandTeal, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                    }
                    // Quota audit documents mensuels
                    Text(tier.quotaDocs, color = inkSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text(tier.summary, color = inkSecondary, fontSize = 12.sp)
                    // Each tier's checkout URL is opened through ShareBridge, using the context
                    // captured from LocalContext at the top of the screen.
                    OutlinedButton(
                        onClick = { ShareBridge.openExternalUrl(context, tier.checkoutUrl) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Only the tier whose id is exactly "enterprise" gets the quote label. Any
                        // other tier reads as the choose-plan text plus its name, for example "…
                        // Pro" for a tier named Pro.
                        Text(if (tier.id == "enterprise") copy.requestQuote else "${copy.choosePlan} ${tier.name}")
                    }
                }
            }
        }
        }
        // Extra space at the end so the last card is not flush with the bottom when scrolled fully
        // down.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * The preview state has a non-blank email, so it renders the linked summary with tier cards hidden
 * and the toggle shown. It uses the default French copy and a single draft.
 */
@Preview(showBackground = true)
@Composable
fun QueueAndPlansScreenPreview() {
    IxdaNiaPocketTheme {
        QueueAndPlansScreen(
            state = PocketUiState(
                accountEmail = "demo@account.example",
                offlineDrafts = listOf(
                    OfflineDraft("VATX-01", "Draft offline de rôle comptable", "PE", java.time.Instant.now().toEpochMilli())
                )
            ),
            onSyncDraft = {},
            onDeleteDraft = {},
            onRunReadinessCheck = {},
            onSaveAccount = { _, _ -> },
            onClearAccount = {}
        )
    }
}
