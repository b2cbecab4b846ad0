/*
 * Checks that a first launch goes splash, then onboarding, then sign-in, and that a relaunch skips
 * onboarding once it has been seen.
 */
package com.dorverio.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun firstLaunchShowsSplashThenOnboardingOnceThenSignIn() {
        // Freezing the Compose clock holds the splash on screen, so the test can see it before
        // onboarding replaces it.
        compose.mainClock.autoAdvance = false
        launch(onboarded = false).use {
            see("Digitex")
            compose.onAllNodesWithText("Welcome to Digitex").assertCountEquals(0)
            compose.mainClock.autoAdvance = true
            see("Welcome to Digitex")
            tap("Get started")
            see("Username & password")
        }
        launch(onboarded = false).use {
            see("Username & password")
            compose.onAllNodesWithText("Welcome to Digitex").assertCountEquals(0)
        }
    }
}
