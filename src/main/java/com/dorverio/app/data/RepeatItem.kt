/*
 * Plain record of one repeating order: its cadence and status, runs counted against a nullable
 * maxRuns, the next run time and the last outcome.
 */
package com.dorverio.app.data

data class RepeatItem(
    val id: Long,
    val serviceId: Int,
    val link: String,
    val quantity: Long,
    val cadence: String,
    val status: String,
    val runs: Int,
    val maxRuns: Int?,
    val nextRunAt: String?,
    val lastOrderId: Long?,
    val lastError: String?,
)
