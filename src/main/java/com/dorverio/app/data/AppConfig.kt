package com.dorverio.app.data

/** Server config; the rate stays at the default until the server's config arrives. */
data class AppConfig(val usdToKes: Double = Money.KES_PER_USD)
