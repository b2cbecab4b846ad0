package com.dorverio.app.data

/** A single ledger entry in the user's wallet history. */
data class WalletTx(
    val type: String,
    val amount: String,
    val balanceAfter: String,
    val reference: String,
    val createdAt: String
)
