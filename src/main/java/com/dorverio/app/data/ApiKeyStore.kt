/*
 * Keeps the session token, the biometric flag and the ids of orders placed on this device in one
 * SharedPreferences file, and the base URL in a second settings file. Every getter reads the
 * preferences on each call. Every write uses apply, so reads in the same process see the new value
 * at once while the disk write happens later.
 */
package com.dorverio.app.data

import android.content.Context

/** Session token, biometric flag and this device's order ids, in plain SharedPreferences. */
class ApiKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("digitex_keys", Context.MODE_PRIVATE)
    private val settings = context.getSharedPreferences("digitex_settings", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) = prefs.edit().putString("access_token", v).apply()

    /** The panel API's base URL; a setting so that tests and the start can point it elsewhere. */
    var baseUrl: String
        get() = settings.getString("base_url", DEFAULT_BASE_URL)!!
        set(v) = settings.edit().putString("base_url", v).apply()

    /**
     * Clears only the keys file, so the token, the biometric flag and the local order ids are
     * removed while base_url stays.
     */
    fun clearAll() = prefs.edit().clear().apply()

    fun isBiometricEnabled(): Boolean = prefs.getBoolean("biometric", false)
    fun setBiometricEnabled(on: Boolean) = prefs.edit().putBoolean("biometric", on).apply()

    /**
     * The ids are stored as "12,15,20". An empty string splits to [""], and toLongOrNull drops
     * that entry, so an empty store gives an empty list.
     */
    fun getLocalOrderIds(): List<Long> =
        prefs.getString("local_orders", "")!!.split(',').mapNotNull { it.toLongOrNull() }
    /**
     * This is read-then-write with no dedupe, so adding the same id twice keeps two entries.
     */
    fun addLocalOrderId(id: Long) =
        prefs.edit().putString("local_orders", (getLocalOrderIds() + id).joinToString(",")).apply()

    companion object { const val DEFAULT_BASE_URL = "https://shop.example/api" }
}
