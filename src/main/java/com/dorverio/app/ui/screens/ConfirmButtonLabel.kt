package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button content: "Placing order…" while busy, otherwise "Confirm order". */
@Composable
internal fun RowScope.ConfirmButtonLabel(busy: MutableState<Boolean>) {
    // Reads busy only for the label text; it does not disable the button.
    Text(if (busy.value) "Placing order…" else "Confirm order")
}
