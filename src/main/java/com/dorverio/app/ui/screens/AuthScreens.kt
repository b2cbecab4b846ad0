/*
 * Draws the screens shown before the main shell: a splash, a one-page onboarding, a sign-in screen
 * with four modes and a lock screen that uses the platform biometric prompt. These composables
 * never decide when they appear; they only report back through their callbacks. The sign-in screen
 * keeps each field as remembered state shared across modes, so typed text survives a mode switch.
 * It hands every action to AppViewModel with a callback that either sets the message line or
 * finishes sign-in.
 */
package com.dorverio.app.ui.screens

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dorverio.app.data.ApiResult
import com.dorverio.app.ui.AppViewModel

/**
 * Splash, onboarding, sign-in (four modes) and biometric lock screens.
 */
@Composable
fun SplashScreen() {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Digitex", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            // The spinner is indeterminate. The caller decides how long the splash stays before
            // moving on.
            CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }
}

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
            Text("Welcome to Digitex", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Grow your social media: browse services for Instagram, TikTok, YouTube and more, place and track orders, repeat them, and top up your wallet with M-Pesa or card.")
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Get started") }
        }
    }
}

/**
 * The field writes straight into the caller's MutableState, so the same state object can back
 * fields in different modes. secret masks the input as dots.
 */
@Composable
private fun AuthField(label: String, value: MutableState<String>, secret: Boolean = false) {
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * getValue throws for a missing key, so any new AuthMode entry needs a label here before it is
 * drawn.
 */
private val AUTH_MODE_LABELS = mapOf(
    AuthMode.LOGIN to "Username & password", AuthMode.APIKEY to "API key login", AuthMode.SIGNUP to "New account", AuthMode.FORGOT to "Forgot password",
)

@Composable
fun AuthScreen(vm: AppViewModel, onDone: () -> Unit) {
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var message by remember { mutableStateOf<String?>(null) }
    // The reset token from a verified code; the new-password step shows once it is set.
    var token by remember { mutableStateOf<String?>(null) }
    // These states are shared by all modes. For example, the password typed in login mode
    // reappears in the forgot-password reset fields.
    val username = remember { mutableStateOf("") }; val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }; val email = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }; val referral = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // A null error means success: the message is cleared and onDone is called. A non-null error is
    // shown and the screen stays.
    val signedIn: (String?) -> Unit = { err -> message = err; if (err == null) onDone() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Digitex", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // chunked(2) lays the four modes out as two rows of two chips; a fifth mode would make
            // a third row with one chip.
            AuthMode.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching modes clears the message, so an old error, and the key checklist
                    // tied to it, disappears.
                    row.forEach { m -> FilterChip(selected = mode == m, onClick = { mode = m; message = null }, label = { Text(AUTH_MODE_LABELS.getValue(m)) }) }
                }
            }
            when (mode) {
                AuthMode.LOGIN -> {
                    AuthField("Username", username); AuthField("Password", password, secret = true)
                    Button({ vm.login(username.value, password.value, signedIn) }, Modifier.fillMaxWidth()) { Text("Sign in") }
                }
                AuthMode.APIKEY -> {
                    AuthField("API key", key)
                    Button({ vm.loginWithApiKey(key.value, signedIn) }, Modifier.fillMaxWidth()) { Text("Sign in with API key") }
                    // The checklist shows only while the current message passes the invalid-key
                    // check, so a new message or a mode switch hides it again.
                    if (message.isInvalidApiKeyError()) ApiKeyChecklist()
                }
                AuthMode.SIGNUP -> {
                    AuthField("Username", username); AuthField("Email", email)
                    AuthField("Password", password, secret = true); AuthField("Confirm password", confirm, secret = true)
                    AuthField("Referral code (optional)", referral)
                    // Signup reports only a message and never calls onDone, so the user stays here
                    // and must then sign in.
                    Button({ vm.signup(username.value, email.value, password.value, confirm.value, referral.value) { message = it } }, Modifier.fillMaxWidth()) { Text("Create account") }
                }
                AuthMode.FORGOT -> {
                    AuthField("Email", email)
                    OutlinedButton({ vm.forgotRequest(email.value) { message = it } }, Modifier.fillMaxWidth()) { Text("Send reset code") }
                    AuthField("Reset code", code)
                    OutlinedButton({
                        // Unlike the other actions, verify hands back the whole ApiResult. Success
                        // stores the reset token, which reveals the new-password fields below.
                        vm.forgotVerify(email.value, code.value) { r ->
                            when (r) {
                                is ApiResult.Success -> { token = r.data; message = "Code verified. Choose a new password." }
                                is ApiResult.Failure -> message = r.message
                            }
                        }
                    }, Modifier.fillMaxWidth()) { Text("Verify code") }
                    // token is remembered for the whole screen, so it survives leaving this mode
                    // and coming back.
                    token?.let { t ->
                        AuthField("New password", password, secret = true); AuthField("Confirm new password", confirm, secret = true)
                        // The reset reuses the shared password and confirm states, together with
                        // the same email the code was verified for.
                        Button({ vm.forgotReset(email.value, t, password.value, confirm.value) { message = it } }, Modifier.fillMaxWidth()) { Text("Set new password") }
                    }
                }
            }
            message?.let { Text(it) }
        }
    }
}

@Composable
fun BiometricLockScreen(onUnlock: () -> Unit, onUsePin: () -> Unit) {
    val context = LocalContext.current
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
            Text("Digitex is locked", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // Each tap builds a new prompt and CancellationSignal. Only a successful
            // authentication calls onUnlock; failures, errors and Cancel leave the lock screen
            // shown.
            Button({
                // The platform builder requires a negative button when device credentials are not
                // allowed. Here it does nothing beyond closing the prompt.
                BiometricPrompt.Builder(context).setTitle("Unlock Digitex")
                    .setNegativeButton("Cancel", context.mainExecutor) { _, _ -> }.build()
                    .authenticate(CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onUnlock()
                    })
            }, Modifier.fillMaxWidth()) { Text("Unlock") }
            OutlinedButton(onUsePin, Modifier.fillMaxWidth()) { Text("Use PIN") }
        }
    }
}
