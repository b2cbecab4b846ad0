/*
 * Status snapshot keyed by a non-null order id; every other field is nullable.
 */
package com.dorverio.app.data

data class OrderStatus(
    val orderId: Long,
    val charge: String?,
    val startCount: String?,
    val status: String?,
    val remains: String?,
    val currency: String?,
)
