package com.dorverio.app.data

/** Result of starting a PesaPal checkout. */
data class PesapalResult(val code: String, val message: String, val checkoutUrl: String)
