/*
 * Holds a fixed checklist for recovering from an invalid API key, a null-safe test for that error
 * message, and a card that shows the checklist. The test and the card are independent, so callers
 * decide when to show it.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Steps that help users fix an "Invalid API key" error. */
const val API_KEY_CHECKLIST_TEXT =
    "1. Log in on portal.example and open Profile once — your API key is only generated when you visit Profile.\n" +
    "2. In Profile, confirm the API shows Active (API access must be switched on).\n" +
    "3. If you regenerated your key on the website, or turned API off, the key saved in this app stops working — copy the current key from Profile and paste it here again."

/**
 * A null receiver yields false, and matching is a case-insensitive substring test, so "Error:
 * invalid api key" returns true.
 */
fun String?.isInvalidApiKeyError(): Boolean = this?.contains("Invalid API key", ignoreCase = true) == true

@Composable
fun ApiKeyChecklist() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(text = API_KEY_CHECKLIST_TEXT)
    }
}
