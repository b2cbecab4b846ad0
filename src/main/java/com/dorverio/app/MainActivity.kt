/*
 * Picks one of five stages in a fixed order: biometric lock, splash, onboarding, sign-in, then a
 * bottom-bar shell of six tabs over a NavHost. Each stage check ends in an early return, so later
 * stages and the nav controller are only built once every earlier check has passed. The stage and
 * the auth and lock flags live in remembered Compose state. The onboarding flag is kept in
 * SharedPreferences, so splash and onboarding appear only until that flag is written. The shared
 * view model's session flow decides whether the lock and sign-in screens may show.
 */
package com.dorverio.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorverio.app.data.Service
import com.dorverio.app.ui.AppViewModel
import com.dorverio.app.ui.screens.AuthScreen
import com.dorverio.app.ui.screens.BiometricLockScreen
import com.dorverio.app.ui.screens.HomeScreen
import com.dorverio.app.ui.screens.NewOrderScreen
import com.dorverio.app.ui.screens.OnboardingScreen
import com.dorverio.app.ui.screens.OrdersScreen
import com.dorverio.app.ui.screens.ServicesScreen
import com.dorverio.app.ui.screens.ProfileScreen
import com.dorverio.app.ui.screens.SplashScreen
import com.dorverio.app.ui.screens.WalletScreen
import com.dorverio.app.ui.theme.DigitexTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity itself is passed as the Context that the app composable uses to open its
        // preferences file.
        setContent { DigitexTheme { DigitexApp(this) } }
    }
}

/** A bottom-bar tab: its NavHost route, label and icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * Each route must match a composable route in the NavHost below.
 */
private val TABS = listOf(
    Tab("home", "Home", Icons.Filled.Home),
    Tab("services", "Services", Icons.Filled.List),
    Tab("order", "New Order", Icons.Filled.AddCircle),
    Tab("orders", "Orders", Icons.Filled.ShoppingCart),
    Tab("wallet", "Wallet", Icons.Filled.Star),
    Tab("profile", "Profile", Icons.Filled.AccountCircle)
)

@Composable
fun DigitexApp(context: Context) {
    /**
     * viewModel() here is scoped to the activity, so every screen below that receives vm shares
     * this one instance and its flows.
     */
    val vm: AppViewModel = viewModel()
    val session by vm.hasSession.collectAsState()

    /**
     * This preferences file is separate from the ones ApiKeyStore uses, so clearing the stored
     * keys does not reset the onboarding flag.
     */
    val prefs = remember { context.getSharedPreferences("digitex_app", Context.MODE_PRIVATE) }
    var stage by remember {
        // On a first install getBoolean returns its default false, so the stage starts at
        // "splash". Once the flag has been written, a cold start begins at "main".
        mutableStateOf(if (!prefs.getBoolean("onboarding_seen", false)) "splash" else "main")
    }
    // This is read only on first composition. Auth also requires no session, so it hides once a
    // session appears.
    var showAuth by remember { mutableStateOf(!session) }

    // Lock behind biometrics only when a session already exists and biometrics are enabled.
    var gate by remember { mutableStateOf(session && vm.keyStore.isBiometricEnabled()) }
    // This check runs before splash and onboarding, so a returning user with a session meets the
    // lock first. If the session is gone, the lock is skipped even when gate is still true.
    if (gate && session) {
        // Unlock only drops the gate. "Use PIN" calls vm.clearKey, drops the gate and raises
        // showAuth. Sign-in then shows only if session is false, because the auth check below also
        // requires no session.
        BiometricLockScreen(onUnlock = { gate = false }, onUsePin = {
            vm.clearKey(); gate = false; showAuth = true
        })
        return
    }

    // This is held outside the NavHost so a service picked on the services tab reaches the order
    // tab.
    var preselected by remember { mutableStateOf<Service?>(null) }

    /**
     * The stage only moves forward: "splash" to "onboarding" after the delay, and "onboarding" to
     * "main" when onboarding finishes. Nothing here moves it back.
     */
    if (stage == "splash") {
        SplashScreen()
        // The Unit key runs this once while the splash is shown, then moves on after 900 ms.
        LaunchedEffect(Unit) {
            delay(900)
            stage = "onboarding"
        }
        return
    }

    if (stage == "onboarding") {
        OnboardingScreen {
            // The flag is written before leaving, so the next launch starts at "main".
            prefs.edit().putBoolean("onboarding_seen", true).apply()
            stage = "main"
        }
        return
    }

    /**
     * On a first launch with no session, the order is splash, then onboarding, then this sign-in
     * screen. onDone lowers showAuth so the shell can build.
     */
    if (showAuth && !session) {
        AuthScreen(vm) { showAuth = false }
        return
    }

    /**
     * The controller and its back-stack state are created only on this branch, after the lock,
     * splash, onboarding and sign-in checks have returned.
     */
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    /**
     * This is null until the NavHost has a destination. It is compared with each tab's route to
     * mark the selected item.
     */
    val current = backStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { t ->
                    NavigationBarItem(
                        selected = current == t.route,
                        onClick = {
                            nav.navigate(t.route) {
                                // Popping to the start destination keeps the back stack one tab
                                // deep, so Back from any tab lands on home. saveState and
                                // restoreState keep each tab's own screen state when switching.
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                // Tapping the current tab again does not stack a second copy.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            // HomeScreen hands over a route string that goes straight to navigate, so it must be
            // one of the routes below. This plain navigate pushes onto the stack without the tab
            // bar's popUpTo and single-top options.
            composable("home") { HomeScreen(vm) { nav.navigate(it) } }
            // preselected is set before navigating, so NewOrderScreen reads the picked service
            // when it composes. Here it is only ever replaced, never reset to null.
            composable("services") { ServicesScreen(vm) { preselected = it; nav.navigate("order") } }
            // Opening this tab from the bottom bar also passes the last service picked on the
            // services tab, if there is one.
            composable("order") { NewOrderScreen(vm, preselected) }
            composable("orders") { OrdersScreen(vm) }
            composable("wallet") { WalletScreen(vm) }
            // The auth screen only appears here once the session is cleared.
            composable("profile") { ProfileScreen(vm) { showAuth = true } }
        }
    }
}
