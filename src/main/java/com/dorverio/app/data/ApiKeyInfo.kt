package com.dorverio.app.data

/** The user's panel API key and whether API access is on. */
data class ApiKeyInfo(val key: String, val active: Boolean)
