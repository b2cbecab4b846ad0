/*
 * Referral code, link, referred count, claimable amount string and an earnings list that defaults
 * to empty.
 */
package com.dorverio.app.data

data class Referrals(
    val referralCode: String,
    val referralLink: String,
    val totalReferred: Int,
    val claimable: String,
    val earnings: List<String> = emptyList(),
)
