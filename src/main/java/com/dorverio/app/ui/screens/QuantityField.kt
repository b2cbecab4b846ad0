/*
 * Shows a full-width, single-line quantity field backed by caller-owned state, which holds only
 * digits after any edit.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The numeric "Quantity" field; strips non-digits as it's typed. */
@Composable
internal fun LazyItemScope.QuantityField(quantityText: MutableState<String>) {
    // Pasting "1,2a3" stores "123", and clearing the field stores an empty string, so callers must
    // handle the empty case before parsing.
    OutlinedTextField(
        value = quantityText.value,
        onValueChange = { v -> quantityText.value = v.filter { it.isDigit() } },
        label = { Text("Quantity") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
