/*
 * Exercises each signed-in tab through MainActivity: dashboard, services, new order, orders with
 * repeats, wallet and profile. Each test seeds users, funds and orders through the API and the
 * server's own helpers before launch, then checks what the screen shows. Where the screen shows
 * nothing, it checks the outcome through the API, the clipboard or Robolectric's record of started
 * activities. The money figures follow from the server charging rate × quantity / 1000, with
 * service 201 at 0.30 USD per 1000.
 */
package com.dorverio.app

import android.content.ClipboardManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import com.dorverio.app.data.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The tab screens, through MainActivity signed in against the stand-in server. */
class TabsTest : AppTest() {
    /**
     * Throws when nothing was copied, which fails the test at that check.
     */
    private fun clipboard() = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * A Failure throws ClassCastException here, so a failed call stops the test instead of being
     * compared.
     */
    private fun <T> ok(r: ApiResult<T>) = (r as ApiResult.Success).data

    @Test fun dashboardBalanceCurrenciesLowBalanceAndRecentOrders() {
        // 0.15 funded and one 500-unit order costing 0.15 leave exactly 0.00, low enough for the
        // warning about the cheapest service.
        account(funds = "0.15"); val id = order()
        launch().use {
            see("USD 0.00"); see("Your balance cannot cover the cheapest visible service"); see("#$id TikTok Views")
            // The funds arrive after launch, so the new figure can only come from the refresh.
            fund("10"); tap("Refresh balance")
            see("USD 10.00"); gone("Your balance cannot cover")
            // USD 10.00 showing as KES 1,285.00 needs the seed's rate of 128.5 KES per USD.
            tap("KES"); see("KES 1,285.00")
            tap("Add funds"); see("Deposit with M-Pesa")
        }
    }

    @Test fun servicesSearchPlatformChipAndPick() {
        account()
        launch().use {
            tab("Services")
            type("Search by id, name, category or platform", "likes")
            see("Instagram Likes"); gone("Instagram Followers")
            // An empty string clears the search so the platform chip alone does the filtering.
            type("Search by id, name, category or platform", "")
            tap("YouTube")
            see("YouTube Subscribers"); gone("TikTok Views")
            tap("Order this")
            see("New order"); compose.onNodeWithText("Service ID").assert(hasText("301"))
        }
    }

    @Test fun newOrderValidatesThenPlaces() {
        account(funds = "5")
        launch().use {
            tab("New Order")
            type("Service ID", "201"); type("Link", "https://tiktok.example/v/9"); type("Quantity", "100")
            // 100 is below the service's minimum of 500, so the form shows the error and keeps the
            // button disabled before any request is made.
            see("Minimum quantity is 500."); compose.onNodeWithText("Place order").assertIsNotEnabled()
            // 1000 units cost 0.30, and after placing, 5.00 − 0.30 gives the Balance: USD 4.70
            // checked below.
            type("Quantity", "1000"); see("USD 0.30")
            tap("Place order")
            see("placed."); see("Balance: USD 4.70")
            tab("Orders"); see("TikTok Views")
        }
    }

    @Test fun ordersFilterLiveStatusDetailsAndCancelRequest() {
        // The first order is moved to Completed and the second stays Pending, so the status filter
        // has something to hide.
        account(funds = "5"); val done = order(); val open = order(102, 100)
        stub.setOrderStatus(done, "Completed")
        launch().use {
            tab("Orders")
            see("2 orders • 2 placed from this device")
            // The filter text pend is partial and lowercase, so it must match part of Pending
            // regardless of case.
            type("Filter by status", "pend")
            see("#$open Instagram Likes"); gone("#$done TikTok Views")
            tap("Status"); see("Live status: Pending")
            tap("Details"); see("Selected order: #$open"); see("Cancel requested: no")
            // The server accepts a cancel only for Pending or In progress orders, which is why the
            // open order is used.
            tap("Cancel"); see("Cancel request for order #$open received")
        }
    }

    @Test fun repeatOrderCreatePauseResumeCancel() {
        account(funds = "5"); order()
        launch().use {
            tab("Orders")
            // Max runs 3 with no runs yet gives Runs: 0 / 3.
            tap("Create repeat for this order"); tap("weekly"); type("Max runs (optional)", "3"); tap("Create repeat")
            see("Repeat created"); see("Runs: 0 / 3")
            tap("Pause"); see("Status: paused")
            tap("Resume"); see("Status: active")
            // Order cards also carry a Cancel button, so the one beside Pause is picked to reach
            // the repeat's.
            click(compose.onNode(hasText("Cancel") and hasClickAction() and hasAnySibling(hasText("Pause"))))
            see("Status: cancelled")
        }
    }

    @Test fun walletDepositsCheckoutAndReferralEarnings() {
        // wanjiru is made first so her referral code exists when amina signs up with it.
        account("wanjiru"); val code = runBlocking { ok(api.referrals()).referralCode }
        account("amina", funds = "5", ref = code); order(101, 800)
        // Signing back in as wanjiru leaves her token stored, so the app opens on the referrer's
        // wallet that holds the commission.
        runBlocking { api.login("wanjiru", "secret1") }
        launch().use {
            tab("Wallet")
            tap("Deposit with M-Pesa"); see("Paybill 400200")
            tap("Pay by card (PesaPal)")
            // The tab opens only after the view model's request returns, so the test waits for the
            // started activity before reading it.
            waitFor { shadowOf(context).peekNextStartedActivity() != null }
            assertTrue(shadowOf(context).nextStartedActivity.data.toString().startsWith("${stub.url}/pesapal/checkout/"))
            // Only the M-Pesa deposit is credited; the PesaPal one stays pending.
            stub.markDepositPaid(runBlocking { ok(api.deposits(1, 50)).first { it.method == "M-Pesa" }.id }, "7.50")
            tap("Refresh wallet")
            see("Status: completed"); see("deposit  7.50 USD"); see("USD 7.50")
            // Amina's order earns wanjiru 5 % of its charge rounded to cents, 0.10, and 7.50 +
            // 0.10 gives the 7.60 shown.
            tap("Move referral earnings to wallet"); see("Claimed: 0.10 — new balance: 7.60")
        }
    }

    @Test fun profileHeaderReferralNotificationsAndApiKey() {
        account(funds = "2"); val oldKey = runBlocking { ok(api.myApiKey()).key }
        launch().use {
            tab("Profile")
            see("amina@mail.example"); see("New  •")
            // Opening Profile must mark every notification read on the server. The screen shows no
            // read state, so this is checked through the API.
            waitFor { runBlocking { ok(api.notifications()).all { it.isRead == 1 } } }
            tap("Copy link"); assertEquals(runBlocking { ok(api.referrals()).referralLink }, clipboard())
            tap("Copy key"); assertEquals(oldKey, clipboard())
            tap("Regenerate"); see("API key regenerated.")
            // Regenerating must retire the old key on the server, not just change the one shown.
            assertEquals(ApiResult.Failure("Invalid API key."), runBlocking { api.loginWithApiKey(oldKey) })
        }
    }

    @Test fun changePassword() {
        account()
        launch().use {
            tab("Profile")
            type("Current password", "wrong-pass"); type("New password", "newpass1"); tap("Update password")
            see("Current password is incorrect.")
            type("Current password", "secret1"); tap("Update password")
            // A successful update shows no text to wait for, so the test polls a login with the
            // new password.
            waitFor { runBlocking { api.login("amina", "newpass1") is ApiResult.Success } }
        }
    }

    @Test fun biometricSwitchSurvivesRelaunch() {
        account()
        // The biometric switch is taken to be the only toggleable node on Profile.
        launch().use { tab("Profile"); see("Biometric unlock"); click(compose.onNode(isToggleable())) }
        // The relaunch opening on the lock screen shows the setting was stored, not just held in
        // memory.
        launch().use { see("Digitex is locked") }
    }

    @Test fun termsOfServiceOpensItsUrlAndEmailSupportWithoutMailAppStays() {
        account()
        launch().use {
            tab("Profile"); tap("Terms of service")
            assertEquals("https://shop.example/terms.php", shadowOf(context).nextStartedActivity.data.toString())
            // From here on, an intent that no activity can handle throws
            // ActivityNotFoundException, as when no mail app is installed. The screen must survive
            // that and still show Email support.
            shadowOf(context).checkActivities(true)
            tap("Email support"); see("Email support")
        }
    }

    @Test fun signOutReturnsToSignIn() {
        account()
        // Sign-out must clear the stored token as well as return to the sign-in screen.
        launch().use { tab("Profile"); tap("Sign out"); see("Username & password"); assertNull(keyStore.accessToken) }
    }
}
