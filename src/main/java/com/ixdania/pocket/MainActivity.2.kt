package com.ixdania.pocket

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import com.ixdania.pocket.ui.PocketStrings
import com.ixdania.pocket.ui.PocketTab
import com.ixdania.pocket.ui.PocketViewModel
import com.ixdania.pocket.ui.screens.FiscLinkQrScreen
import com.ixdania.pocket.ui.screens.QueueAndPlansScreen
import com.ixdania.pocket.ui.screens.ScanTalkScreen
import com.ixdania.pocket.ui.screens.ShareFirewallScreen
import com.ixdania.pocket.ui.theme.brandTeal
import com.ixdania.pocket.ui.theme.daylightCanvas
import com.ixdania.pocket.ui.theme.daylightSurface

/**
 * Root screen of the app. The camera, gallery, voice and document-picker actions come from the
 * caller; this function only invokes them and routes every other event to the view model.
 */
@Composable
fun IxdaNiaPocketApp(
    viewModel: PocketViewModel,
    onStartVoiceDictation: () -> Unit,
    onStartCameraOcr: () -> Unit,
    onPickGalleryOcr: () -> Unit,
    onPickFirewallDoc: () -> Unit,
    onStartCameraQr: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    // Looked up again on every recomposition, so changing selectedLanguage relabels every screen
    // and switches direction without extra wiring.
    val copy = PocketStrings.forLang(state.selectedLanguage)
    // Right-to-left languages flip the whole layout
    val layoutDirection = if (copy.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each new toast id shows the pending status message once, then clears it
    LaunchedEffect(state.toastId) {
        val toast = state.statusToast
        if (!toast.isNullOrBlank()) {
            snackbarHostState.showSnackbar(message = toast, duration = SnackbarDuration.Short)
            viewModel.clearToast()
        }
    }

    // Wraps the whole Scaffold, so the top bar, the bottom bar and the active screen all mirror
    // together.
    CompositionLocalProvider(LocalLayoutDirection provides layoutDirection) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // The app name stays the same in every language. Only the subtitle
                            // below it comes from the localized strings.
                            Text(
                                text = "IxdaNia Pocket",
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp
                            )
                            Text(
                                text = copy.appSubtitle,
                                color = Color(0xFF57534E),
                                fontSize = 11.sp
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = daylightSurface,
                        titleContentColor = brandTeal
                    )
                )
            },
            bottomBar = {
                NavigationBar(
                    containerColor = daylightSurface
                ) {
                    // The icons are plain ordinal labels that follow the order of the tabs.
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.SCAN_TALK,
                        onClick = { viewModel.selectTab(PocketTab.SCAN_TALK) },
                        icon = { Text("01") },
                        label = { Text(copy.tabScanTalk, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.FIREWALL,
                        onClick = { viewModel.selectTab(PocketTab.FIREWALL) },
                        icon = { Text("02") },
                        label = { Text(copy.tabAuditDtt, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.FISCLINK_QR,
                        onClick = { viewModel.selectTab(PocketTab.FISCLINK_QR) },
                        icon = { Text("03") },
                        label = { Text(copy.tabFiscLinkQr, fontSize = 11.sp) }
                    )
                    NavigationBarItem(
                        selected = state.activeTab == PocketTab.PLANS_QUEUE,
                        onClick = { viewModel.selectTab(PocketTab.PLANS_QUEUE) },
                        icon = { Text("04") },
                        label = { Text(copy.tabOfflinePlans, fontSize = 11.sp) }
                    )
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState) { data ->
                    Snackbar { Text(data.visuals.message) }
                }
            },
            containerColor = daylightCanvas
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the active tab's screen is composed. Switching tabs drops the previous
                // screen's local composition state, while anything held in uiState is kept. The
                // when covers every PocketTab, so adding a tab forces a branch here.
                when (state.activeTab) {
                    // The same runAutoFix action is also reached from the firewall tab. The flag
                    // is false when called from here and true when called from there.
                    PocketTab.SCAN_TALK -> ScanTalkScreen(
                        state = state,
                        lang = copy,
                        onOrgNameChanged = viewModel::onOrgNameChanged,
                        onSourceSubstrateChanged = viewModel::onSourceSubstrateChanged,
                        onTargetPlatformChanged = viewModel::onTargetPlatformChanged,
                        onDestinationTypeChanged = viewModel::onDestinationTypeChanged,
                        onRevenueSpikeChanged = viewModel::onRevenueSpikeChanged,
                        onStartCameraOcr = onStartCameraOcr,
                        onPickGalleryOcr = onPickGalleryOcr,
                        onStartVoiceDictation = onStartVoiceDictation,
                        onSimulateScan = viewModel::simulateScan,
                        onRunAutoFix = { viewModel.runAutoFix(false) },
                        onGeneratePdf = viewModel::generatePdf
                    )
                    PocketTab.FIREWALL -> ShareFirewallScreen(
                        state = state,
                        lang = copy,
                        onShareLinkChanged = viewModel::onShareLinkChanged,
                        onPickFirewallDoc = onPickFirewallDoc,
                        onRunAudit = { viewModel.runFirewallAudit() },
                        onRunAutoFix = { viewModel.runAutoFix(true) }
                    )
                    PocketTab.FISCLINK_QR -> FiscLinkQrScreen(
                        state = state,
                        lang = copy,
                        onQrJsonChanged = viewModel::onQrJsonChanged,
                        onStartCameraQr = onStartCameraQr,
                        onGenerateQr = viewModel::generateQr
                    )
                    // The reconcile button is wired to check2027Readiness.
                    PocketTab.PLANS_QUEUE -> QueueAndPlansScreen(
                        state = state,
                        lang = copy,
                        onBranchNameChanged = viewModel::onBranchNameChanged,
                        onBranchTypeChanged = viewModel::onBranchTypeChanged,
                        onLedgerValueChanged = viewModel::onLedgerValueChanged,
                        onInvoiceNumberChanged = viewModel::onInvoiceNumberChanged,
                        onReconcile = { viewModel.check2027Readiness() }
                    )
                }
            }
        }
    }
}
