/*
 * Builds the Orders, Wallet and Profile screens as scrollable lists that read their data from
 * AppViewModel. Each screen collects view-model state flows, so every new value recomposes the
 * list. A LaunchedEffect keyed on the session flag starts the loads once a session exists. Child
 * sections report text through callbacks into a local msg state, which the screen then shows as
 * its own list item.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorverio.app.ui.AppViewModel

/**
 * Orders, Wallet and Profile screens.
 */
@Composable
fun OrdersScreen(vm: AppViewModel) {
    val orders by vm.orders.collectAsState()
    val hasSession by vm.hasSession.collectAsState()
    val orderDetail by vm.orderDetail.collectAsState()
    // Set by the OrderRow callback and shown below the list. It is held with remember, so it lasts
    // across recompositions only while this composable stays in the composition.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf<String?>(null) }
    // The effect reruns each time hasSession changes, but it loads only on true. Signing out
    // triggers no load and clears nothing here.
    LaunchedEffect(hasSession) { if (hasSession) vm.loadOrders() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Orders", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        // Returning from the LazyColumn builder stops adding items, so a signed-out user sees only
        // the title and this prompt.
        if (!hasSession) { item { Text("Please sign in to view your orders.", color = Muted) }; return@LazyColumn }
        item { OrdersSummary(vm) }
        item { OrdersSearch(filter) { filter = it } }
        // The empty check uses the unfiltered list. When orders exist but none match the filter,
        // no placeholder appears.
        if (orders.isEmpty()) item { Text("No orders yet.", color = Muted) }
        // A null filter keeps every order; otherwise the match is a case-insensitive substring, so
        // "paid" also keeps "Unpaid". The !! is needed because a delegated var cannot be
        // smart-cast.
        val filtered = orders.filter { filter == null || it.status.contains(filter!!, ignoreCase = true) }
        // Keying by id keeps each row's state tied to its order when the list changes. Compose
        // requires these keys to be unique.
        items(filtered, key = { it.id }) { order -> OrderRow(vm, order, orderDetail) { selectedId = it } }
        selectedId?.let { id -> item { SelectedOrderNote(id) } }
        item { RepeatsSection(vm) }
    }
}

@Composable
fun WalletScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    val balance by vm.balance.collectAsState()
    val hasSession by vm.hasSession.collectAsState()
    val currency by vm.currency.collectAsState()
    val config by vm.config.collectAsState()
    val transactions by vm.transactions.collectAsState()
    val deposits by vm.deposits.collectAsState()
    var msg by remember { mutableStateOf<String?>(null) }
    // Both loads run in the same effect each time hasSession becomes true, config before wallet.
    LaunchedEffect(hasSession) { if (hasSession) { vm.loadConfig(); vm.loadWallet() } }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Wallet", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        item { WalletBalance(balance, hasSession, currency, config) }
        item { WalletCurrency(vm, currency) }
        item { WalletQuickTopUp() }
        // The actions and transfer sections share msg. The latest callback replaces any earlier
        // text.
        item { WalletActions(vm, ctx) { msg = it } }
        item { WalletTransfer(vm) { msg = it } }
        item { WalletVerifyCard() }
        item { WalletHistory(vm) }
        msg?.let { m -> item { WalletMessage(m) } }
        item { Text("Transactions", color = Muted, style = MaterialTheme.typography.titleMedium) }
        if (transactions.isEmpty()) item { Text("No transactions yet.", color = Muted) }
        // These items have no key, so rows are tracked by position.
        items(transactions) { WalletTxRow(it) }
        item { Text("Deposits", color = Muted, style = MaterialTheme.typography.titleMedium) }
        if (deposits.isEmpty()) item { Text("No deposits yet. After topping up, we auto-credit after payment.", color = Muted) }
        items(deposits) { DepositRow(it) }
    }
}

@Composable
fun ProfileScreen(vm: AppViewModel, onSignedOut: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val hasSession by vm.hasSession.collectAsState()
    val me by vm.me.collectAsState()
    val referrals by vm.referrals.collectAsState()
    val apiKeyInfo by vm.apiKeyInfo.collectAsState()
    val notifications by vm.notifications.collectAsState()
    var msg by remember { mutableStateOf<String?>(null) }
    // Runs under the same session-keyed rule as the other screens.
    LaunchedEffect(hasSession) { if (hasSession) vm.loadProfileExtras() }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Profile", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        // The header is added only once me is non-null. The referral card below follows the same
        // rule.
        me?.let { u -> item { ProfileHeader(u) } }
        item { Text("Referrals", color = Muted, style = MaterialTheme.typography.titleMedium) }
        referrals?.let { ref -> item { ReferralCard(ref, clipboard, vm) { msg = it } } }
        item { Text("Notifications", color = Muted, style = MaterialTheme.typography.titleMedium) }
        if (notifications.isEmpty()) item { Text("No notifications.", color = Muted) }
        items(notifications) { NotificationRow(it) }
        item { Text("API & keys", color = Muted, style = MaterialTheme.typography.titleMedium) }
        item { ProfileKeyActions(vm, apiKeyInfo, clipboard) { msg = it } }
        item { ChangePasswordSection(vm) }
        item { BiometricToggleSection(vm) }
        item { Text("Security & session", color = Muted, style = MaterialTheme.typography.titleMedium) }
        item { ProfileSignOut(vm, onSignedOut) }
        item { SupportLegalSection() }
        // Shared by the referral card and the key actions. It is shown last, after the support
        // section.
        msg?.let { m -> item { ProfileMessage(m) } }
    }
}
