/*
 * Draws one catalogue card for a Service. The card shows the id and name, the platform and
 * category, the rate with its bounds, and an order button. Only the rate is converted:
 * Money.format gets the chosen currency and config.usdToKes, so the same USD figure can show in
 * either currency. Pressing the button hands the whole Service back to onPick.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Money
import com.dorverio.app.data.Service

/** One catalogue entry; the button hands the service to the New order tab. */
@Composable
fun ServiceItem(service: Service, onPick: (Service) -> Unit, currency: String, config: AppConfig) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("#${service.id} ${service.name}", fontWeight = FontWeight.SemiBold)
            Text("${service.platform} • ${service.category}", style = MaterialTheme.typography.bodySmall)
            // The rate is read as a price per 1000 units, while Min and Max are printed as the raw
            // quantities.
            Text(
                "Rate ${Money.format(service.rate, currency, config.usdToKes)} / 1000 • Min ${service.min} • Max ${service.max}",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(onClick = { onPick(service) }) { Text("Order this") }
        }
    }
}
