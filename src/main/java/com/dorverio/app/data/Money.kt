package com.dorverio.app.data

import java.util.Locale

/** Currency + price display. Default rate is 130 KES per USD. */
object Money {
    /**
     * Any currency other than "KES" is shown as USD. Locale.US fixes comma grouping and a dot
     * decimal on every device. Example: format(2.5, "KES") gives 2.5 × 130 = 325, shown as "KES
     * 325.00".
     */
    const val KES_PER_USD = 130.0

    /** `amountUsd` is a USD amount; format it as KES or USD for display. */
    fun format(amountUsd: Double, currency: String, kesRate: Double = KES_PER_USD): String =
        when (currency) {
            "KES" -> "KES " + String.format(Locale.US, "%,.2f", amountUsd * kesRate)
            else -> "USD " + String.format(Locale.US, "%,.2f", amountUsd)
        }

    /** Convert a USD balance string and format it; non-numeric input is shown as-is with a USD prefix. */
    fun formatBalance(balance: String, currency: String, kesRate: Double = KES_PER_USD): String =
        balance.toDoubleOrNull()?.let { format(it, currency, kesRate) } ?: "USD $balance"
}
