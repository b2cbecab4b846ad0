package com.dorverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorverio.app.ui.AppViewModel

/** The currency toggle; the selection is passed to the ViewModel. */
@Composable
internal fun LazyItemScope.CurrencySection(vm: AppViewModel, currency: State<String>) {
    // A tap only calls vm.setCurrency; the toggle changes once the currency state does.
    CurrencyToggle(currency.value, { vm.setCurrency(it) })
}
