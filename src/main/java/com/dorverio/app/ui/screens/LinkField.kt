/*
 * Shows a full-width, single-line field whose text lives in the caller's MutableState, so the
 * caller reads the typed link back from that state.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The "Link" text field. */
@Composable
internal fun LazyItemScope.LinkField(link: MutableState<String>) {
    // Each edit is stored unchanged, with no trimming or checks.
    OutlinedTextField(
        value = link.value,
        onValueChange = { link.value = it },
        label = { Text("Link") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
