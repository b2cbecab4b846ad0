/*
 * Builds the profile screen's parts: a user header, a referral card with copy and claim,
 * notification rows, API key actions and a sign-out button. Server actions go through AppViewModel
 * callbacks. Results and copy confirmations are sent to the caller through onMessage, and copied
 * text goes to the ClipboardManager the caller passes in.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorverio.app.data.ApiKeyInfo
import com.dorverio.app.data.NotificationItem
import com.dorverio.app.data.Referrals
import com.dorverio.app.data.UserProfile
import com.dorverio.app.ui.AppViewModel

@Composable
fun ProfileHeader(user: UserProfile) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(user.username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(user.email)
            // Balance and currency are shown exactly as the server strings arrive, with no
            // formatting.
            Text("Balance: ${user.balance} ${user.currency}  •  Member since ${user.createdAt}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ReferralCard(referrals: Referrals, clipboard: ClipboardManager, vm: AppViewModel, onMessage: (String) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Code: ${referrals.referralCode}", fontWeight = FontWeight.SemiBold)
            Text(referrals.referralLink, style = MaterialTheme.typography.bodySmall)
            Text("Referred: ${referrals.totalReferred}  •  Claimable: ${referrals.claimable} USD", style = MaterialTheme.typography.bodySmall)
            referrals.earnings.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The link is copied first and the confirmation is sent right after. No server
                // call is made.
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(referrals.referralLink)); onMessage("Referral link copied.") }) { Text("Copy link") }
                // onMessage is passed straight through, so whatever text the view model returns
                // for the claim is what the caller shows.
                Button(onClick = { vm.claimReferrals(onMessage) }) { Text("Claim") }
            }
        }
    }
}

@Composable
fun NotificationRow(n: NotificationItem) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // isRead == 0 marks an unread notification: its text is bold and its date line gets a
            // "New" prefix. Any other value counts as read.
            Text(n.message, fontWeight = if (n.isRead == 0) FontWeight.Bold else FontWeight.Normal)
            Text((if (n.isRead == 0) "New  •  " else "") + n.createdAt, style = MaterialTheme.typography.bodySmall, color = Muted)
        }
    }
}

@Composable
fun ProfileKeyActions(vm: AppViewModel, apiKeyInfo: ApiKeyInfo?, clipboard: ClipboardManager, onMessage: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(apiKeyInfo?.key ?: "No API key yet.", style = MaterialTheme.typography.bodySmall)
        // The API status line appears only after the key info has loaded.
        if (apiKeyInfo != null) Text(if (apiKeyInfo.active) "API: Active" else "API: Off", color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button stays disabled while apiKeyInfo is null, so the !! runs only when a key
            // is present.
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(apiKeyInfo!!.key)); onMessage("API key copied.") }, enabled = apiKeyInfo != null) { Text("Copy key") }
            // A null callback value means success and shows the fixed text. Otherwise the error
            // text is shown.
            OutlinedButton(onClick = { vm.regenerateApiKey { onMessage(it ?: "API key regenerated. The old key no longer works.") } }) { Text("Regenerate") }
        }
    }
}

@Composable
fun ProfileSignOut(vm: AppViewModel, onSignedOut: () -> Unit) {
    // onSignedOut is handed to the view model's logout, which decides when to call it.
    Button(onClick = { vm.logout(onSignedOut) }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
}

@Composable
fun ProfileMessage(m: String) = Text(m)
