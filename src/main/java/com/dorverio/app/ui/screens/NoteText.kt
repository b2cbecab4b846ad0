/*
 * Shows caller-supplied text as a lazy-list item in the theme's small body style.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A small note line. */
@Composable
internal fun LazyItemScope.NoteText(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall)
}
