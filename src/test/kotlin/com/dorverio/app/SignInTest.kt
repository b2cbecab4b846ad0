/*
 * Drives each way into the app through the real screens against the in-process server. It covers
 * password sign-in after a wrong attempt, API-key sign-in with the help text for a bad key,
 * sign-up, the reset-code flow and the biometric lock. Each test seeds the account through the API
 * and clears the stored token where the app must start signed out. Reaching the Dashboard is the
 * proof of a session.
 */
package com.dorverio.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import com.dorverio.app.data.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

/** The sign-in screens, through MainActivity against the stand-in server. */
class SignInTest : AppTest() {
    @Test fun passwordSignIn() {
        account(); keyStore.accessToken = null
        launch().use {
            type("Username", "amina"); type("Password", "wrong-pass"); tap("Sign in")
            see("Invalid username or password.")
            type("Password", "secret1"); tap("Sign in")
            see("Dashboard")
        }
    }

    @Test fun apiKeySignInShowsTheChecklistForAnUnknownKey() {
        account()
        // The key is fetched before launch because the server creates a user's key only on the
        // first fetch. Without this fetch, even the real key would be unknown.
        val key = runBlocking { (api.myApiKey() as ApiResult.Success).data.key }
        keyStore.accessToken = null
        launch().use {
            tap("API key login")
            type("API key", "not-a-key"); tap("Sign in with API key")
            see("Invalid API key."); see("your API key is only generated when you visit Profile")
            type("API key", key); tap("Sign in with API key")
            see("Dashboard")
        }
    }

    @Test fun createAccountThenSignIn() {
        launch().use {
            tap("New account")
            type("Username", "baraka"); type("Email", "baraka@mail.example")
            type("Password", "secret1"); type("Confirm password", "secret2"); tap("Create account")
            see("Passwords do not match.")
            type("Confirm password", "secret1"); tap("Create account")
            see("Account created.")
            // Nothing is retyped here: the test expects the sign-in form to still hold the
            // username and password just used to sign up.
            tap("Username & password"); tap("Sign in")
            see("Dashboard")
        }
    }

    @Test fun forgotPasswordEndToEnd() {
        account(); keyStore.accessToken = null
        launch().use {
            tap("Forgot password")
            type("Email", "amina@mail.example"); tap("Send reset code")
            see("a reset code has been sent")
            // The server's reset mail ends with the six-digit code, so its last six characters are
            // the code.
            type("Reset code", stub.outbox.last().second.takeLast(6)); tap("Verify code")
            see("Code verified.")
            type("New password", "newpass1"); type("Confirm new password", "newpass1"); tap("Set new password")
            see("Password updated.")
            tap("Username & password"); type("Username", "amina"); type("Password", "newpass1"); tap("Sign in")
            see("Dashboard")
        }
    }

    @Test fun biometricLockUnlocksOrFallsBackToSignIn() {
        // A stored token plus the biometric flag makes the app open on the lock screen instead of
        // the Dashboard.
        account(); keyStore.setBiometricEnabled(true)
        launch().use {
            tap("Unlock")
            compose.onAllNodesWithText("Dashboard").assertCountEquals(0)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            see("Dashboard")
        }
        launch().use {
            // The fallback must drop the stored token as well as show the sign-in screen, which
            // the assertion below checks.
            tap("Use PIN")
            see("Username & password")
            assertNull(keyStore.accessToken)
        }
    }
}
