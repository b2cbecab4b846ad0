/*
 * Checks the rules the screens depend on, against the in-process server. A failed login leaves no
 * session. A repeated idempotency key places and charges one order. A short balance fails with the
 * server's exact text. loadOrders gathers every page. The ApiClient cases run inside runBlocking,
 * while the AppViewModel cases poll with waitFor because its HTTP runs on Dispatchers.IO.
 */
package com.dorverio.app

import com.dorverio.app.data.ApiResult
import com.dorverio.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the screens rest on, through AppViewModel and ApiClient against the stand-in server. */
class DataLayerTest : AppTest() {
    @Test fun failedSignInKeepsNoSessionAndShowsTheServersError() {
        // The token is cleared so the view model starts signed out, and the failed login is the
        // only thing that could create a session.
        account(); keyStore.accessToken = null
        val vm = AppViewModel(context)
        var error: String? = null
        vm.login("amina", "wrong-pass") { error = it }
        waitFor { error != null }
        assertEquals("Invalid username or password.", error)
        assertFalse(vm.hasSession.value)
        assertNull(keyStore.accessToken)
    }

    @Test fun theSameIdempotencyKeyChargesOnce() = runBlocking {
        account(funds = "1.00")
        val first = api.addOrder(201, "https://tiktok.example/v/1", 1000, "key-1")
        assertEquals(first, api.addOrder(201, "https://tiktok.example/v/1", 1000, "key-1"))
        // 1000 units at 0.30 USD per 1000 cost 0.30, so 1.00 − 0.30 = 0.70 shows exactly one
        // charge.
        assertEquals("0.70", (api.balance() as ApiResult.Success).data.balance)
        assertEquals(listOf((first as ApiResult.Success).data), keyStore.getLocalOrderIds().distinct())
    }

    @Test fun shortBalanceFailsWithTheServersMessage() = runBlocking {
        account(funds = "0.10")
        assertEquals(ApiResult.Failure("Insufficient balance: the order costs 0.15 USD and your balance is 0.10 USD."),
            api.addOrder(201, "https://tiktok.example/v/1", 500, "key-2"))
    }

    @Test fun loadOrdersCollectsEveryPage() {
        account(funds = "20")
        // 60 orders of 500 units cost 60 × 0.15 = 9.00, within the 20 funded. The server lists
        // newest first, which is why the expected ids are reversed.
        val ids = (1..60).map { order() }
        val vm = AppViewModel(context)
        vm.loadOrders()
        waitFor { vm.orders.value.size == 60 }
        assertEquals(ids.reversed(), vm.orders.value.map { it.id })
    }
}
