/*
 * Draws the wallet transaction at a given list index as a full-width card filled by TxCardContent.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorverio.app.data.WalletTx

private class WalletTxItemContent(
    private val items: List<WalletTx>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items makes List.get throw IndexOutOfBoundsException.
        val tx = items[index]
        Card(Modifier.fillMaxWidth()) { TxCardContent(tx) }
    }
}
