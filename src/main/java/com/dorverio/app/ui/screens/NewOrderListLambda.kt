package com.dorverio.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Balance
import com.dorverio.app.data.Service
import com.dorverio.app.ui.AppViewModel

// Content lambda of the NewOrderScreen list; holds the captured values and forwards them to newOrderListContent.
internal class NewOrderListLambda(
    private val service: Service,
    private val serviceId: String,
    private val currency: State<String>,
    private val serviceIdText: MutableState<String>,
    private val config: State<AppConfig>,
    private val balance: State<Balance?>,
    private val vm: AppViewModel,
    private val link: MutableState<String>,
    private val quantityText: MutableState<String>,
    private val price: Double?,
    private val rate: State<Double>,
    private val quantity: Int?,
    private val busy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val showConfirm: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Arguments must follow newOrderListContent's parameter order, with the scope last; link,
        // quantityText and serviceIdText share a type, so swapping them still compiles. price and
        // quantity are plain values fixed when this object is built, while the State fields are
        // read later.
        newOrderListContent(service, serviceId, currency, serviceIdText, config, balance, vm, link, quantityText, price, rate, quantity, busy, errorMessage, showConfirm, scope)
    }
}
