/*
 * Shows a full-width, single-line field bound to the caller's service ID state, which holds raw
 * text rather than a parsed number.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The "Service ID" text field. */
@Composable
internal fun LazyItemScope.ServiceIdField(serviceIdText: MutableState<String>) {
    // Input is stored exactly as typed, so letters or spaces can reach the caller.
    OutlinedTextField(
        value = serviceIdText.value,
        onValueChange = { serviceIdText.value = it },
        label = { Text("Service ID") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
