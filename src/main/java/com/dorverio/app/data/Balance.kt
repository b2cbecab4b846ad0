package com.dorverio.app.data

/** The wallet balance in USD, kept as the server's string. */
data class Balance(val balance: String)
