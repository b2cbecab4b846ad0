package com.dorverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Balance
import com.dorverio.app.data.Money

/**
 * Price line: the estimated price formatted in the selected currency (an em dash when there is none), the
 * client's balance when known, and a note on the configured rate when KES is selected.
 */
@Composable
internal fun LazyItemScope.EstimatedPrice(
    price: Double?,
    currency: State<String>,
    config: State<AppConfig>,
    balance: State<Balance?>
) {
    // A null price shows an em dash instead of a formatted zero.
    val priceText = price?.let { Money.format(it, currency.value, config.value.usdToKes) } ?: "—"
    // KES amounts are derived from the configured USD to KES rate, which the note shows.
    val kesNote = if (currency.value == "KES") "  (KES at server config rate, USD 1 = KES ${config.value.usdToKes})" else ""
    // While balance is null the segment is omitted, not shown as zero.
    val balanceText = balance.value?.let {
        "   •   Balance: ${Money.formatBalance(it.balance, currency.value, config.value.usdToKes)}"
    } ?: ""

    // Segments join as price, then balance, then KES note, so the note trails the whole line.
    Text("Estimated price: $priceText$balanceText$kesNote", fontWeight = FontWeight.SemiBold)
}
