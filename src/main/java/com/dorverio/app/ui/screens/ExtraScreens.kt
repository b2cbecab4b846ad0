/*
 * Builds the account-area Compose sections: a list of repeat orders with pause, resume and cancel
 * controls, a form that creates a repeat from one order, a password change form, support and legal
 * links, and a biometric unlock switch. Every section except the support one delegates its work to
 * AppViewModel, passing a callback that writes the returned text into local remembered state,
 * which is then shown under the controls. RepeatsSection triggers its own load and then renders
 * whatever the view model's repeats state holds. The biometric switch reads and writes the model's
 * keyStore directly instead of going through a callback.
 */
package com.dorverio.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorverio.app.ui.AppViewModel

/**
 * Cadence keys in display order, passed to createRepeat unchanged. CreateRepeatForOrder splits the
 * seven entries into two chip rows, so adding or reordering keys changes which row each one lands
 * in.
 */
val CADENCES = listOf(
    "hourly",
    "every_6_hours",
    "every_12_hours",
    "daily",
    "every_3_days",
    "weekly",
    "monthly",
)

@Composable
fun RepeatsSection(model: AppViewModel) {
    // collectAsState without an initial value only works on a StateFlow, so repeats starts from
    // the flow's current value and recomposes on each new list.
    val repeats by model.repeats.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    // The Unit key makes the load run once when the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadRepeats() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Repeat orders", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Each repeat is a new paid order and runs only after the previous order for the same service and link completes.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The empty text is shown while the list is empty, which includes the time before
        // loadRepeats has filled it.
        if (repeats.isEmpty()) {
            Text("No repeat orders yet. Open a completed order and set a repeat from there, or create one below.")
        }
        repeats.forEach { r ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Repeat #${r.id} — service ${r.serviceId}", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Status: ${r.status}  •  Cadence: ${r.cadence}  •  Quantity: ${r.quantity}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("Link: ${r.link}", style = MaterialTheme.typography.bodySmall)
                    // With runs 3 and maxRuns 10 this reads "Runs: 3 / 10"; a null maxRuns drops
                    // the suffix to give "Runs: 3", and a null nextRunAt shows a dash.
                    Text(
                        "Runs: ${r.runs}${r.maxRuns?.let { " / $it" } ?: ""}  •  Next: ${r.nextRunAt ?: "—"}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    r.lastError?.let { Text("Last error: $it", style = MaterialTheme.typography.bodySmall) }
                    // Buttons depend on the status string: "active" gets Pause and Cancel,
                    // "paused" gets Resume and Cancel, "cancelled" gets none, and any other status
                    // gets only Cancel.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (r.status == "active") {
                            // Every card's callbacks write into the one shared message, so only
                            // the text from the most recently completed action is shown.
                            OutlinedButton(onClick = { model.repeatAction(r.id, "pause") { message = it } }) { Text("Pause") }
                        }
                        if (r.status == "paused") {
                            OutlinedButton(onClick = { model.repeatAction(r.id, "resume") { message = it } }) { Text("Resume") }
                        }
                        if (r.status != "cancelled") {
                            OutlinedButton(onClick = { model.repeatAction(r.id, "cancel") { message = it } }) { Text("Cancel") }
                        }
                    }
                }
            }
        }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun CreateRepeatForOrder(model: AppViewModel, orderId: Long) {
    // All four values are remembered per composition, so they reset if this form leaves
    // composition and comes back.
    var cadence by remember { mutableStateOf("daily") }
    var maxRunsText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    Column {
        OutlinedButton(onClick = { expanded = !expanded }) { Text("Create repeat for this order") }
        if (expanded) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The first four keys (hourly through daily) form the first row; drop(4) below
                // puts the remaining three in the second, so the two rows always cover the whole
                // list. Chip labels swap underscores for spaces, so "every_6_hours" shows as
                // "every 6 hours".
                CADENCES.take(4).forEach { c ->
                    FilterChip(
                        selected = cadence == c,
                        onClick = { cadence = c },
                        label = { Text(c.replace('_', ' '), style = MaterialTheme.typography.bodySmall) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                CADENCES.drop(4).forEach { c ->
                    FilterChip(
                        selected = cadence == c,
                        onClick = { cadence = c },
                        label = { Text(c.replace('_', ' '), style = MaterialTheme.typography.bodySmall) },
                    )
                }
            }
            OutlinedTextField(
                value = maxRunsText,
                onValueChange = { maxRunsText = it.filter { ch -> ch.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Max runs (optional)") },
                singleLine = true,
            )
            Text(
                "Each repeat is a new paid order and runs only after the previous order completes.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = {
                    model.createRepeat(orderId, cadence, maxRunsText.toIntOrNull()) { error = it }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Create repeat") }
            // The callback's value replaces the previous error, so a null result clears the text.
            error?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun ChangePasswordSection(model: AppViewModel) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Change password", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = current, onValueChange = { current = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Current password") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
        )
        OutlinedTextField(
            value = next, onValueChange = { next = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("New password") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
        )
        OutlinedButton(
            onClick = {
                model.changePassword(current, next) { msg ->
                    message = msg
                    if (msg == null) { current = ""; next = "" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Update password") }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun SupportLegalSection() {
    // The context is captured during composition and used later inside the click handlers to
    // launch the screens.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Support", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        OutlinedButton(
            onClick = { openCustomTab(context, "https://wa.me/15550100000") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("WhatsApp support") }
        // ACTION_SENDTO with a mailto URI asks for an email app only. If none is installed the
        // exception is caught and the tap does nothing visible.
        OutlinedButton(
            onClick = {
                val intent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:support@shop.example"),
                )
                try { context.startActivity(intent) } catch (_: ActivityNotFoundException) { }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Email support") }
        Text("Legal", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        // Each legal entry only passes a fixed address to openCustomTab together with the current
        // context.
        OutlinedButton(
            onClick = { openCustomTab(context, "https://shop.example/terms.php") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Terms of service") }
        OutlinedButton(
            onClick = { openCustomTab(context, "https://shop.example/privacy.php") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Privacy policy") }
        OutlinedButton(
            onClick = { openCustomTab(context, "https://shop.example/refund-policy.php") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Refund policy") }
        OutlinedButton(
            onClick = { openCustomTab(context, "https://shop.example/delete-account.php") },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Account & data deletion request") }
    }
}

@Composable
fun BiometricToggleSection(model: AppViewModel) {
    // The stored flag is read only on the first composition. After that the switch follows local
    // state, which is updated in the same handler that persists the new value.
    var enabled by remember { mutableStateOf(model.keyStore.isBiometricEnabled()) }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) lets the text column take the remaining width, so long text wraps and the
        // Switch stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Biometric unlock", fontWeight = FontWeight.SemiBold)
            Text(
                "Ask for fingerprint or face unlock when the app opens. Optional and under your control.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = {
                enabled = it
                model.keyStore.setBiometricEnabled(it)
            },
        )
    }
}
