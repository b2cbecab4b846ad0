/*
 * Shows a two-line summary of a Service, formatting its USD rate through Money.format with the
 * selected currency and the configured USD to KES rate.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Money
import com.dorverio.app.data.Service

/** Name, rate (formatted in the selected currency), and min/max line for the selected service. */
@Composable
internal fun LazyItemScope.ServiceInfo(
    service: Service,
    currency: State<String>,
    config: State<AppConfig>
) {
    // The rate is labelled per 1000, while min and max are printed as stored, without currency
    // formatting.
    Text(
        text = "${service.name}\n" +
            "Rate ${Money.format(service.rateUsd, currency.value, config.value.usdToKes)} / 1000 • " +
            "Min ${service.min} • Max ${service.max}",
        style = MaterialTheme.typography.bodySmall
    )
}
