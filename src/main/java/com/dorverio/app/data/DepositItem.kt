package com.dorverio.app.data

/** A wallet top-up; amount stays empty until the payment is verified. */
data class DepositItem(val id: Long, val method: String, val amount: String, val status: String, val createdAt: String)
