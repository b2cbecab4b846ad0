/*
 * Account profile record whose fields all have defaults, so partial data still builds one;
 * currency defaults to USD.
 */
package com.dorverio.app.data

data class UserProfile(
    val id: Long = 0,
    val username: String = "",
    val name: String = "",
    val email: String = "",
    val balance: String = "",
    val currency: String = "USD",
    val referralCode: String = "",
    val apiEnabled: Int = 0,
    val createdAt: String = ""
)
