/*
 * Holds one order as an immutable record; every field except id has a default (zero, empty string
 * or null note), so partial data still builds.
 */
package com.dorverio.app.data

data class Order(
    val id: Long,
    val serviceId: Int = 0,
    val service: String = "",
    val link: String = "",
    val quantity: Long = 0,
    val charge: String = "",
    val price: String = "",
    val status: String = "",
    val startCount: String = "",
    val remains: String = "",
    val cancelRequested: Int = 0,
    val createdAt: String = "",
    val note: String? = null,
)
