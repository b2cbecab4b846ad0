/*
 * Draws the deposit at a given list index as a full-width card whose body is DepositCardContent.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorverio.app.data.DepositItem

private class DepositItemContent(
    private val items: List<DepositItem>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, else List.get throws IndexOutOfBoundsException.
        val item = items[index]
        Card(Modifier.fillMaxWidth()) { DepositCardContent(item) }
    }
}
