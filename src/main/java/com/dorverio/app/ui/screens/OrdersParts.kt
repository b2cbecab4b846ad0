/*
 * Supplies the pieces of the orders list: a count summary, a status filter field, one card per
 * order with status, detail and cancel actions, and a note for the selected order. The cards read
 * shared state from AppViewModel flows. Pressing Status or Details starts a load in the view
 * model, and the card redraws when the matching flow changes. The parent passes in which order's
 * detail is loaded, because only one detail is held for all rows.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorverio.app.data.Order
import com.dorverio.app.ui.AppViewModel

/** Secondary text, readable on the dark background. */
val Muted = Color(0xFF9CA3AF)

@Composable
fun OrdersSummary(vm: AppViewModel) {
    val orders by vm.orders.collectAsState()
    // The local ids are read again from the store on every recomposition, so a newly placed order
    // is counted without any extra state.
    val local = vm.localOrderIds()
    // Example: 10 loaded orders, of which ids 3 and 7 are in the local list, gives "10 orders • 2
    // placed from this device".
    Text("${orders.size} orders • ${orders.count { it.id in local }} placed from this device", color = Muted)
}

/** Status filter; a blank field means no filter. */
@Composable
fun OrdersSearch(filter: String?, onChange: (String?) -> Unit) {
    OutlinedTextField(
        value = filter ?: "", onValueChange = { onChange(it.ifBlank { null }) }, label = { Text("Filter by status") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun OrderRow(vm: AppViewModel, order: Order, orderDetail: Order?, onSelect: (String) -> Unit) {
    // The statuses map is keyed by order id and holds entries only for orders whose Status button
    // has been pressed.
    val statuses by vm.statuses.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("#${order.id} ${order.service}", fontWeight = FontWeight.SemiBold)
            Text("Status: ${order.status}  •  Charge: ${order.charge} USD", style = MaterialTheme.typography.bodySmall)
            Text("Link: ${order.link}  •  Quantity: ${order.quantity}", style = MaterialTheme.typography.bodySmall)
            statuses[order.id]?.let {
                Text("Live status: ${it.status ?: "—"}  •  Start count: ${it.startCount ?: "—"}  •  Remains: ${it.remains ?: "—"}", style = MaterialTheme.typography.bodySmall)
            }
            // One detail object is shared by all rows, so it is shown only on the card whose id it
            // matches.
            if (orderDetail?.id == order.id) {
                Text(
                    "Placed: ${orderDetail.createdAt}  •  Service ${orderDetail.serviceId}  •  Cancel requested: ${if (orderDetail.cancelRequested != 0) "yes" else "no"}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton(onClick = { vm.loadStatus(order.id) }) { Text("Status") }
                // The detail load starts before the parent is told which id is selected. The row
                // then matches once the detail flow delivers that order.
                OutlinedButton(onClick = { vm.loadOrderDetail(order.id); onSelect(order.id.toString()) }) { Text("Details") }
                // The message is remembered per card, so a cancel result shows only under the
                // order it belongs to.
                OutlinedButton(onClick = { vm.cancelOrder(order.id) { message = it } }) { Text("Cancel") }
            }
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Every card carries its own repeat form for its order id.
            CreateRepeatForOrder(vm, order.id)
        }
    }
}

@Composable
fun SelectedOrderNote(id: String) {
    Text("Selected order: #$id", color = Muted)
}
