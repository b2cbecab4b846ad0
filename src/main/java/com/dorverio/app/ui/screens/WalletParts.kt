/*
 * Provides the building blocks of the wallet screen. The display pieces take ready data (a
 * Balance, WalletTx or DepositItem) and only format it. The action pieces call AppViewModel and
 * hear back through an onMessage callback. The card payment is the exception: on success it opens
 * the checkout page in a browser custom tab through openCustomTab. Nothing here holds state. The
 * currency choice lives in the view model through setCurrency, and the figures change only when
 * the caller passes fresh data in after calls such as loadWallet.
 */
package com.dorverio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorverio.app.data.ApiResult
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Balance
import com.dorverio.app.data.DepositItem
import com.dorverio.app.data.Money
import com.dorverio.app.data.WalletTx
import com.dorverio.app.ui.AppViewModel

/** Opens [url] in a browser custom tab. */
fun openCustomTab(context: Context, url: String) {
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
}

@Composable
fun WalletBalance(balance: Balance?, hasSession: Boolean, currency: String, config: AppConfig) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Balance", style = MaterialTheme.typography.labelLarge)
            // The session check comes first, so a signed-out user sees the sign-in hint even if a
            // balance object is still passed. A null balance with a session only means no balance
            // was handed in.
            if (!hasSession) Text("Sign in to see your balance.")
            else if (balance == null) Text("Balance unavailable.")
            else {
                // balance.balance is the USD amount, and formatBalance gets usdToKes so it can
                // show that amount in KES when KES is chosen.
                Text(Money.formatBalance(balance.balance, currency, config.usdToKes), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The note appears only for KES, the one converted currency, and quotes the same
                // rate used on the line above so the figure can be checked by hand.
                if (currency == "KES") Text("Converted from USD at the server config rate (USD 1 = KES ${config.usdToKes}).", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun WalletCurrency(vm: AppViewModel, currency: String) = CurrencyToggle(currency) { vm.setCurrency(it) }

@Composable
private fun InfoCard(title: String, text: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun WalletQuickTopUp() = InfoCard("Top up", "Pay with M-Pesa or by card through PesaPal. Balances are kept in USD.")

@Composable
fun WalletVerifyCard() = InfoCard("Payment verification", "Deposits are credited to your wallet once the payment is verified.")

@Composable
fun WalletActions(vm: AppViewModel, ctx: Context, onMessage: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // startMpesa reports only through onMessage; unlike the card button, it opens nothing.
        Button(onClick = { vm.startMpesa(onMessage) }, modifier = Modifier.fillMaxWidth()) { Text("Deposit with M-Pesa") }
        Button(
            onClick = {
                vm.startPesapal { r ->
                    when (r) {
                        is ApiResult.Success -> openCustomTab(ctx, r.data.checkoutUrl)
                        is ApiResult.Failure -> onMessage(r.message)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Pay by card (PesaPal)") }
    }
}

@Composable
fun WalletTransfer(vm: AppViewModel, onMessage: (String) -> Unit) {
    // The view model's reply to the claim, such as the claimed amount or a server error, comes
    // back through onMessage.
    OutlinedButton(onClick = { vm.claimReferrals(onMessage) }, modifier = Modifier.fillMaxWidth()) { Text("Move referral earnings to wallet") }
}

@Composable
fun WalletHistory(vm: AppViewModel) {
    // This only asks the view model to reload. The rows and balance change when the caller passes
    // the new lists in.
    OutlinedButton(onClick = { vm.loadWallet() }, modifier = Modifier.fillMaxWidth()) { Text("Refresh wallet") }
}

@Composable
fun WalletMessage(m: String) = Text(m)

@Composable
fun WalletTxRow(tx: WalletTx) = Card(Modifier.fillMaxWidth()) { TxCardContent(tx) }

@Composable
fun DepositRow(d: DepositItem) = Card(Modifier.fillMaxWidth()) { DepositCardContent(d) }

@Composable
fun TxCardContent(tx: WalletTx) {
    Column(Modifier.padding(12.dp)) {
        // Amounts are the raw strings with a fixed USD label and do not go through Money, so
        // history rows stay in USD whichever currency the toggle picks.
        Text("${tx.type}  ${tx.amount} USD", fontWeight = FontWeight.SemiBold)
        Text("Balance after: ${tx.balanceAfter}  •  ${tx.reference}  •  ${tx.createdAt}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun DepositCardContent(d: DepositItem) {
    Column(Modifier.padding(12.dp)) {
        Text("Deposit #${d.id} — ${d.method}", fontWeight = FontWeight.SemiBold)
        // The amount can be blank, as for a deposit that is not yet paid; it then shows as a dash
        // instead of an empty gap.
        Text("Status: ${d.status}  •  Amount: ${d.amount.ifBlank { "—" }} USD  •  ${d.createdAt}", style = MaterialTheme.typography.bodySmall)
    }
}
