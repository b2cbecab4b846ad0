/*
 * Compose screens backed by one AppViewModel: a dashboard, a searchable service catalogue and an
 * order form, plus a shared USD/KES toggle. Each screen collects the view model's StateFlows for
 * balance, services, orders, loading, error, session, currency and config. Each screen starts its
 * loads in a LaunchedEffect keyed on hasSession, so data is fetched when a session appears. The
 * currency choice lives in the view model, so a toggle on one screen changes amounts on every
 * screen. Orders are sent with a client-generated request id, which is replaced after each reply.
 */
package com.dorverio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

import com.dorverio.app.data.ApiResult
import com.dorverio.app.data.Money
import com.dorverio.app.data.Service
import com.dorverio.app.ui.AppViewModel

import java.util.UUID

/**
 * Dashboard with the balance card, navigation buttons, a low-balance warning and up to five recent
 * orders; go receives the route names "order", "wallet", "orders" and "services".
 */
@Composable fun HomeScreen(vm: AppViewModel, go: (String) -> Unit) {
  val balance by vm.balance.collectAsState(); val loading by vm.loading.collectAsState()
  val error by vm.error.collectAsState(); val hasSession by vm.hasSession.collectAsState()
  val currency by vm.currency.collectAsState(); val config by vm.config.collectAsState()

  // Runs on first composition and again whenever hasSession changes; it loads only while a session
  // exists, otherwise the card shows the sign-in text.
  LaunchedEffect(hasSession) { if (hasSession) { vm.loadConfig(); vm.loadBalance(); vm.loadServices(); vm.loadOrders() } }

  Column(Modifier.fillMaxSize().padding(16.dp)) {
    Text("Dashboard", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(16.dp))
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) {
      Text("Balance", style = MaterialTheme.typography.labelLarge)
      if (!hasSession) Text("Sign in to see your balance.")
      else if (loading && balance == null) CircularProgressIndicator()
      else if (balance != null) {
        // The branch has already tested balance for null, which the !! relies on; the server's
        // balance string, the chosen currency and the config rate all go to formatBalance.
        val fmt = Money.formatBalance(balance!!.balance, currency, config.usdToKes)
        Text(fmt, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (currency == "KES") Text("Converted from USD at the server config rate (USD 1 = KES ${config.usdToKes}).", style = MaterialTheme.typography.bodySmall)
      } else Text("Balance unavailable.")
      // Shown under whichever branch above ran, so an error can appear next to a stale balance.
      if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
    } }
    Spacer(Modifier.height(8.dp))
    CurrencyToggle(currency) { vm.setCurrency(it) }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Button({ go("order") }, modifier = Modifier.weight(1f)) { Text("New order") }
      Button({ go("wallet") }, modifier = Modifier.weight(1f)) { Text("Add funds") }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton({ go("orders") }, modifier = Modifier.weight(1f)) { Text("Orders") }
      OutlinedButton({ go("services") }, modifier = Modifier.weight(1f)) { Text("Services") }
    }
    Spacer(Modifier.height(16.dp))
    // Reloads only the balance; services and orders keep their current values.
    OutlinedButton({ vm.loadBalance() }, Modifier.fillMaxWidth()) { Text("Refresh balance") }

    val orders by vm.orders.collectAsState()
    // Pre-flight: balance cannot cover the cheapest minimum order of any service.
    val balanceNum = balance?.balance?.toDoubleOrNull()
    val services by vm.services.collectAsState()
    // Dividing every rate by 1000 keeps the same ordering, so the minimum of rate times min is the
    // cheapest minimum order; an empty list gives null and no warning.
    val cheapest = services.minByOrNull { it.rate * it.min }
    val minRate = cheapest?.rate
    if (balanceNum != null && minRate != null) {
      // rates are quoted per 1000 units
      val perUnit = minRate / 1000.0
      // Example: that service's rate 2.5 per 1000 gives 0.0025 per unit; with min 100 the cheapest order
      // is 0.25, so a balance of 0.20 shows the warning.
      if (balanceNum < perUnit * (cheapest?.min ?: 1)) {
        Spacer(Modifier.height(8.dp))
        Text("Your balance cannot cover the cheapest visible service. Add funds to place an order.", color = MaterialTheme.colorScheme.error)
      }
    }

    Spacer(Modifier.height(16.dp))
    Text("Recent orders", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    if (orders.isEmpty()) Text("No orders yet.", style = MaterialTheme.typography.bodySmall)
    // Shows the first five orders in the order the view model holds them.
    for (o in orders.take(5)) {
      Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
          Text("#${o.id} ${o.service}", fontWeight = FontWeight.SemiBold)
          // A blank charge falls back to price, and both are labelled USD whatever the currency
          // toggle says.
          Text("Status: ${o.status}  •  Charge: ${if (o.charge.isBlank()) o.price else o.charge} USD", style = MaterialTheme.typography.bodySmall)
        }
      }
    }
  }
}

/**
 * Catalogue filtered by a platform chip and free-text search; tapping a row hands that Service to
 * onPick.
 */
@Composable fun ServicesScreen(vm: AppViewModel, onPick: (Service) -> Unit) {
  val services by vm.services.collectAsState(); val loading by vm.loading.collectAsState()
  val error by vm.error.collectAsState(); val hasSession by vm.hasSession.collectAsState()
  var q by remember { mutableStateOf("") }; var platform by remember { mutableStateOf<String?>(null) }
  val currency by vm.currency.collectAsState(); val config by vm.config.collectAsState()
  // Loads only when the list is empty, so coming back to this screen reuses the cached catalogue.
  LaunchedEffect(hasSession) { if (hasSession && services.isEmpty()) vm.loadServices() }
  // Recomputed only when the services list changes; services with a blank platform still show
  // under "All" but get no chip.
  val platforms = remember(services) { services.map { it.platform }.filter { it.isNotBlank() }.distinct().sorted() }
  // Both conditions must hold. Text matches case-insensitively inside name, category or platform,
  // or equals the id after trimming. For example, " 42 " matches id 42 exactly, while "4" matches
  // id 42 only if the name, category or platform contains "4".
  val filtered = services.filter { s ->
    (platform == null || s.platform == platform) &&
    (q.isBlank() || s.name.contains(q, true) || s.category.contains(q, true) || s.platform.contains(q, true) || s.id.toString() == q.trim())
  }
  Column(Modifier.fillMaxSize().padding(16.dp)) {
    Text("Services", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(q, { q = it }, label = { Text("Search by id, name, category or platform") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    CurrencyToggle(currency) { vm.setCurrency(it) }
    LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      item { FilterChip(selected = platform == null, onClick = { platform = null }, label = { Text("All") }) }
      // Tapping the selected chip clears the filter back to All. The label capitalises the first
      // letter, so "instagram" shows as "Instagram", while filtering uses the raw value.
      items(platforms) { p -> FilterChip(selected = platform == p, onClick = { platform = if (platform==p) null else p }, label = { Text(p.replaceFirstChar { it.uppercase() }) }) }
    }
    // The spinner and the error with Retry appear only when nothing is cached; with a cached list,
    // an error falls through to the list or "No services match."
    if (!hasSession) Text("Sign in to load the live catalogue.")
    else if (loading && services.isEmpty()) CircularProgressIndicator()
    else if (error != null && services.isEmpty()) {
      Text(error!!, color = MaterialTheme.colorScheme.error)
      OutlinedButton({ vm.loadServices() }) { Text("Retry") }
    }
    else if (filtered.isEmpty()) Text("No services match.")
    else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Keys by id, so ids must be unique within the list.
      items(filtered, key = { it.id }) { s -> ServiceItem(s, onPick, currency, config) }
    }
  }
}

/**
 * Stateless; it highlights the chip equal to currency and reports taps to onSelect, and any other
 * currency string highlights neither.
 */
@Composable fun CurrencyToggle(currency: String, onSelect: (String) -> Unit) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    FilterChip(selected = currency == "USD", onClick = { onSelect("USD") }, label = { Text("USD") })
    FilterChip(selected = currency == "KES", onClick = { onSelect("KES") }, label = { Text("KES") })
  }
}

/**
 * Order form for a service id, link and quantity that validates locally, shows an estimate and
 * submits once per tap; service, when given, preselects the id field.
 */
@Composable fun NewOrderScreen(vm: AppViewModel, service: Service?) {
  val services by vm.services.collectAsState(); val balance by vm.balance.collectAsState()
  val hasSession by vm.hasSession.collectAsState()
  // Keyed on service, so passing a different preselected service resets the typed id.
  var selectedId by remember(service) { mutableStateOf(service?.id?.toString() ?: "") }
  var link by remember { mutableStateOf("") }
  var quantity by remember { mutableStateOf("") }
  var result by remember { mutableStateOf<String?>(null) }
  var submitted by remember { mutableStateOf(false) }
  // One id per order attempt, sent with the order and replaced only after the callback returns.
  var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
  val currency by vm.currency.collectAsState(); val config by vm.config.collectAsState()

  // Unlike ServicesScreen, this reloads services even when a list is already cached.
  LaunchedEffect(hasSession) {
    if (hasSession) { vm.loadConfig(); vm.loadServices(); vm.loadBalance() }
  }

  // An id that is blank, non-numeric or not in the list falls back to the passed service; typing
  // "abc" keeps the preselected service chosen.
  val chosen = services.firstOrNull { it.id == selectedId.trim().toIntOrNull() } ?: service
  val qty = quantity.toIntOrNull()
  // Stays null until both a service and a parsed quantity exist.
  val estimate = chosen?.let { s -> qty?.let { s.estimatedPrice(it) } }
  // The first failing check wins: with min 100 and quantity 50, the message is "Minimum quantity
  // is 100." even when the link is also blank; "-5" parses and fails the minimum check.
  val validMessage = when {
    chosen == null -> "Choose a valid service ID."
    qty == null -> "Enter a quantity."
    qty < chosen.min -> "Minimum quantity is ${chosen.min}."
    qty > chosen.max -> "Maximum quantity is ${chosen.max}."
    link.isBlank() -> "Enter the target link."
    else -> null
  }

  LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    item { Text("New order", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
    // Without a session, only the heading and sign-in text are added; the return stops adding the
    // rest of the form.
    if (!hasSession) { item { Text("Sign in to place an order.") }; return@LazyColumn }
    item { OutlinedTextField(value = selectedId, onValueChange = { selectedId = it }, label = { Text("Service ID") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
    if (chosen != null) item { ServiceInfo(chosen, vm.currency.collectAsState(), vm.config.collectAsState()) }
    item { CurrencyToggle(currency) { vm.setCurrency(it) } }
    item { OutlinedTextField(value = link, onValueChange = { link = it }, label = { Text("Link") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
    item { OutlinedTextField(value = quantity, onValueChange = { quantity = it }, label = { Text("Quantity") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
    item {
      Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
        Text("Estimated charge", fontWeight = FontWeight.SemiBold)
        // The Double estimate goes through toString, so it is formatted the same way as the
        // server's balance string.
        Text(if (estimate == null) "—" else Money.formatBalance(estimate.toString(), currency, config.usdToKes), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        balance?.let { Text("Balance: ${Money.formatBalance(it.balance, currency, config.usdToKes)}", style = MaterialTheme.typography.bodySmall) }
        Text("Calculated on-device from the public rate and your qty. Authoritative on the server.", style = MaterialTheme.typography.bodySmall)
      } }
    }
    if (validMessage != null) item { Text(validMessage, color = MaterialTheme.colorScheme.error) }
    item {
      Button(
        onClick = {
          if (chosen != null && qty != null) {
            // Disables the button until the callback runs, so a second tap cannot send another
            // request meanwhile.
            submitted = true
            vm.placeOrderWithKey(chosen, link, qty, requestId) { r ->
              result = when (r) { is ApiResult.Success -> "Order #${r.data} placed."; is ApiResult.Failure -> r.message }
              submitted = false
              // a fresh request id for the next order
              requestId = UUID.randomUUID().toString()
            }
          }
        },
        enabled = validMessage == null && !submitted,
        modifier = Modifier.fillMaxWidth()
      ) { Text(if (submitted) "Placing order…" else "Place order") }
    }
    // Copied into a local val so the null check below smart-casts the delegated state.
    val outcome = result
    if (outcome != null) item { Text(outcome) }
  }
}
