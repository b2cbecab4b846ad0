/*
 * Holds all screen state for the app as read-only StateFlows, each backed by a private
 * MutableStateFlow, and exposes methods that launch coroutines in viewModelScope to call ApiClient
 * and publish the results. Every network call returns an ApiResult. Success replaces the matching
 * flow, while Failure either sets error or is handed to the caller's onDone callback. Session
 * state is not tracked separately: hasSession is re-read from the ApiKeyStore token after login,
 * logout and clearKey. Several methods chain further loads after a success, such as reloading
 * balance and orders after an order.
 */
package com.dorverio.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorverio.app.data.ApiClient
import com.dorverio.app.data.ApiKeyInfo
import com.dorverio.app.data.ApiKeyStore
import com.dorverio.app.data.ApiResult
import com.dorverio.app.data.AppConfig
import com.dorverio.app.data.Balance
import com.dorverio.app.data.DepositItem
import com.dorverio.app.data.NotificationItem
import com.dorverio.app.data.Order
import com.dorverio.app.data.OrderStatus
import com.dorverio.app.data.PesapalResult
import com.dorverio.app.data.Referrals
import com.dorverio.app.data.RepeatItem
import com.dorverio.app.data.Service
import com.dorverio.app.data.UserProfile
import com.dorverio.app.data.WalletTx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Single ViewModel for the whole app: session + auth, config/rate, the current user,
 * services, orders, wallet (balance/transactions/deposits), M-Pesa deposit, profile
 * (referrals / notifications / API key / change password) and per-order status.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The same store is passed to ApiClient below, so the client and the session check here read
     * the same tokens.
     */
    val keyStore = ApiKeyStore(app)
    private val api = ApiClient(keyStore)

    /**
     * The starting value comes from whatever token was already saved, so a returning user starts
     * with a session and no login call. hasKey is a getter over this same flow, so both names
     * always report the same value.
     */
    private val _hasSession = MutableStateFlow(keyStore.accessToken != null)
    val hasSession: StateFlow<Boolean> = _hasSession
    val hasKey: StateFlow<Boolean> get() = _hasSession

    private val _balance = MutableStateFlow<Balance?>(null)
    val balance: StateFlow<Balance?> = _balance

    private val _services = MutableStateFlow<List<Service>>(emptyList())
    val services: StateFlow<List<Service>> = _services

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _statuses = MutableStateFlow<Map<Long, OrderStatus>>(emptyMap())
    val statuses: StateFlow<Map<Long, OrderStatus>> = _statuses

    private val _currency = MutableStateFlow("USD")
    val currency: StateFlow<String> = _currency

    private val _config = MutableStateFlow(AppConfig())
    val config: StateFlow<AppConfig> = _config
    /**
     * Read on demand from the current config. Until a loadConfig call succeeds, this is the
     * default AppConfig rate.
     */
    val kesRate: Double get() = _config.value.usdToKes

    private val _me = MutableStateFlow<UserProfile?>(null)
    val me: StateFlow<UserProfile?> = _me
    private val _orders = MutableStateFlow<List<Order>>(emptyList())
    val orders: StateFlow<List<Order>> = _orders
    private val _orderDetail = MutableStateFlow<Order?>(null)
    val orderDetail: StateFlow<Order?> = _orderDetail
    private val _transactions = MutableStateFlow<List<WalletTx>>(emptyList())
    val transactions: StateFlow<List<WalletTx>> = _transactions
    private val _deposits = MutableStateFlow<List<DepositItem>>(emptyList())
    val deposits: StateFlow<List<DepositItem>> = _deposits
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications
    private val _referrals = MutableStateFlow<Referrals?>(null)
    val referrals: StateFlow<Referrals?> = _referrals
    private val _apiKeyInfo = MutableStateFlow<ApiKeyInfo?>(null)
    val apiKeyInfo: StateFlow<ApiKeyInfo?> = _apiKeyInfo
    private val _repeats = MutableStateFlow<List<RepeatItem>>(emptyList())
    val repeats: StateFlow<List<RepeatItem>> = _repeats

    /**
     * Any value other than these two codes is ignored, and the previous currency stays.
     */
    fun setCurrency(v: String) { if (v == "USD" || v == "KES") _currency.value = v }
    fun refreshKeyState() { _hasSession.value = keyStore.accessToken != null }

    fun loadConfig() {
        // On failure the old config is kept and no error is reported.
        viewModelScope.launch { (api.config() as? ApiResult.Success)?.let { _config.value = it.data } }
    }

    /** Log in with username + password; on success stores the profile and refreshes session state and config. */
    fun login(username: String, password: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            // Only the username is trimmed. The password is sent exactly as typed.
            when (val r = api.login(username.trim(), password)) {
                is ApiResult.Success -> {
                    // The profile is stored before refreshKeyState, which re-reads the token so
                    // hasSession turns true. loadConfig runs in its own coroutine, so onDone fires
                    // without waiting for it.
                    _me.value = r.data; _error.value = null; refreshKeyState(); loadConfig(); onDone(null)
                }
                is ApiResult.Failure -> { _error.value = r.message; onDone(r.message) }
            }
            // This is reset only after onDone has run, so the callback still sees loading as true.
            _loading.value = false
        }
    }

    /** Sign in with an API key; on success stores the profile and refreshes session state and config. */
    fun loginWithApiKey(key: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            // The key is trimmed of surrounding whitespace before it is sent.
            when (val r = api.loginWithApiKey(key.trim())) {
                is ApiResult.Success -> {
                    _me.value = r.data; _error.value = null; refreshKeyState(); loadConfig(); onDone(null)
                }
                is ApiResult.Failure -> { _error.value = r.message; onDone(r.message) }
            }
            _loading.value = false
        }
    }

    // Alias for loginWithApiKey.
    fun saveKeyAndVerify(key: String, onDone: (String?) -> Unit) = loginWithApiKey(key, onDone)

    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // The server result is not checked, so local state is cleared even if the call fails.
            api.logout()
            // Only balance, services, orders and profile are reset here. The other flows keep
            // their values.
            _balance.value = null; _services.value = emptyList(); _orders.value = emptyList(); _me.value = null
            refreshKeyState(); onDone()
        }
    }

    /**
     * Runs synchronously and makes no network call, unlike logout.
     */
    fun clearKey() { keyStore.clearAll(); refreshKeyState() }

    fun loadBalance() {
        // The check happens at call time, so with no session nothing is launched and no error is
        // set.
        if (!_hasSession.value) return
        viewModelScope.launch {
            _loading.value = true
            when (val r = api.balance()) {
                is ApiResult.Success -> { _balance.value = r.data; _error.value = null }
                is ApiResult.Failure -> _error.value = r.message
            }
            _loading.value = false
        }
    }

    fun loadMe() { viewModelScope.launch { (api.me() as? ApiResult.Success)?.let { _me.value = it.data } } }

    fun loadServices() {
        if (!_hasSession.value) return
        viewModelScope.launch {
            _loading.value = true
            when (val r = api.services()) {
                is ApiResult.Success -> { _services.value = r.data; _error.value = null }
                is ApiResult.Failure -> _error.value = r.message
            }
            _loading.value = false
        }
    }

    /** Places an order with a fresh idempotency key. */
    fun placeOrder(service: Service, link: String, quantity: Int, onDone: (ApiResult<Long>) -> Unit) {
        // Each call makes a new UUID, so calling this twice creates two distinct orders. To retry
        // one attempt, call placeOrderWithKey with the same key.
        placeOrderWithKey(service, link, quantity, UUID.randomUUID().toString(), onDone)
    }

    /** Reuse the same [idempotencyKey] to retry a failed attempt. Reloads balance and orders on success. */
    fun placeOrderWithKey(service: Service, link: String, quantity: Int, idempotencyKey: String, onDone: (ApiResult<Long>) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            val r = api.addOrder(service.id, link, quantity, idempotencyKey)
            // Loading is cleared before onDone, so the UI is unblocked when the callback runs.
            _loading.value = false
            // Both reloads launch their own coroutines, so onDone does not wait for the refreshed
            // balance or list.
            if (r is ApiResult.Success) { loadBalance(); loadOrders() }
            onDone(r)
        }
    }

    /** Loads past orders page by page (up to 10 pages of 50) instead of only the first page. */
    fun loadOrders() {
        viewModelScope.launch {
            _loading.value = true
            val all = mutableListOf<Order>()
            var page = 1
            var total = Int.MAX_VALUE
            // The loop stops when the count reaches the server's total, after page 10, or on an
            // empty page. For example, with a total of 120, pages 1 to 3 return 50, 50 and 20, and
            // the loop ends at 120 after three requests. With a total of 800, it stops at 500
            // after page 10.
            while (all.size < total && page <= 10) {   // cap at 500 orders
                when (val r = api.orders(page, 50)) {
                    is ApiResult.Success -> {
                        val (items, t) = r.data
                        all.addAll(items); total = t
                        if (items.isEmpty()) break
                        page++
                    }
                    is ApiResult.Failure -> { _error.value = r.message; _orders.value = all; _loading.value = false; return@launch }
                }
            }
            _orders.value = all
            _loading.value = false
        }
    }

    fun loadOrderDetail(id: Long) {
        // On failure the previous detail stays, even if it belongs to a different id.
        viewModelScope.launch { (api.orderDetail(id) as? ApiResult.Success)?.let { _orderDetail.value = it.data } }
    }

    fun cancelOrder(id: Long, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // When the server gives no note, the fixed text is used. The reload of orders is
            // launched before the message is returned.
            val msg = when (val r = api.cancelRequest(id)) {
                is ApiResult.Success -> { loadOrders(); r.data.note ?: "Cancel request submitted for review. This is a request only — it does not instantly cancel the order." }
                is ApiResult.Failure -> r.message
            }
            onDone(msg)
        }
    }

    fun loadStatus(orderId: Long) {
        viewModelScope.launch {
            when (val r = api.status(orderId)) {
                is ApiResult.Success -> _statuses.value = _statuses.value + (orderId to r.data)
                is ApiResult.Failure -> _error.value = r.message
            }
        }
    }

    /**
     * This is a plain read from the key store, not a flow, so callers must call it again to see
     * changes.
     */
    fun localOrderIds(): List<Long> = keyStore.getLocalOrderIds()

    fun loadWallet() {
        viewModelScope.launch {
            // Balance loads in its own coroutine. Transactions and then deposits load one after
            // the other here, only the first 50 of each, and failures are ignored.
            loadBalance()
            (api.walletTransactions(1, 50) as? ApiResult.Success)?.let { _transactions.value = it.data }
            (api.deposits(1, 50) as? ApiResult.Success)?.let { _deposits.value = it.data }
        }
    }

    fun startPesapal(onDone: (ApiResult<PesapalResult>) -> Unit) {
        // The raw result is passed through, so the caller handles both outcomes.
        viewModelScope.launch { onDone(api.pesapalDeposit()) }
    }

    fun loadProfileExtras() {
        viewModelScope.launch {
            // loadMe runs in parallel. Referrals, API key info and notifications are fetched in
            // that order, and each is skipped silently on failure.
            loadMe()
            (api.referrals() as? ApiResult.Success)?.let { _referrals.value = it.data }
            (api.myApiKey() as? ApiResult.Success)?.let { _apiKeyInfo.value = it.data }
            (api.notifications() as? ApiResult.Success)?.let {
                _notifications.value = it.data
                // Notifications are only marked read after a successful fetch. The result of
                // marking them read is ignored.
                api.markNotificationsRead()                  // mark read once fetched
            }
        }
    }

    fun claimReferrals(onDone: (String) -> Unit) {
        viewModelScope.launch {
            val msg = when (val r = api.claimReferrals()) {
                is ApiResult.Success -> { loadProfileExtras(); loadBalance(); "Claimed: ${r.data.optString("claimed")} — new balance: ${r.data.optString("balance")}" }
                is ApiResult.Failure -> r.message
            }
            onDone(msg)
        }
    }

    fun regenerateApiKey(onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // On success the new key info replaces the old one. A null passed to onDone means
            // success.
            when (val r = api.regenerateApiKey()) {
                is ApiResult.Success -> { _apiKeyInfo.value = r.data; onDone(null) }
                is ApiResult.Failure -> onDone(r.message)
            }
        }
    }

    fun loadRepeats() {
        // On failure the previous list stays.
        viewModelScope.launch { (api.repeats() as? ApiResult.Success)?.let { _repeats.value = it.data } }
    }

    fun createRepeat(orderId: Long, cadence: String, runs: Int?, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // Only the order id, cadence and runs come from the caller. The other three arguments
            // are fixed as null, an empty string and null. Runs may be null.
            val msg = when (val r = api.createRepeat(orderId, null, "", null, cadence, runs)) {
                is ApiResult.Success -> { loadRepeats(); "Repeat created (#${r.data.id}, ${r.data.cadence}). Each repeat is a new paid order." }
                is ApiResult.Failure -> r.message
            }
            onDone(msg)
        }
    }

    fun repeatAction(id: Long, action: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // The action string is sent as given, and the message reports the status the server
            // returns.
            val msg = when (val r = api.repeatAction(id, action)) {
                is ApiResult.Success -> { loadRepeats(); "Repeat #${r.data.id}: ${r.data.status}" }
                is ApiResult.Failure -> r.message
            }
            onDone(msg)
        }
    }

    fun signup(username: String, email: String, password: String, confirm: String, referralCode: String, onDone: (String) -> Unit) {
        // Either outcome reaches onDone as a plain string. The caller cannot tell success from
        // failure except by the text.
        viewModelScope.launch { _loading.value = true; onDone(when (val r = api.signup(username, email, password, confirm, referralCode)) { is ApiResult.Success -> r.data; is ApiResult.Failure -> r.message }); _loading.value = false }
    }
    fun forgotRequest(email: String, onDone: (String) -> Unit) {
        viewModelScope.launch { onDone(when (val r = api.forgotRequest(email)) { is ApiResult.Success -> r.data; is ApiResult.Failure -> r.message }) }
    }
    fun forgotVerify(email: String, code: String, onDone: (ApiResult<String>) -> Unit) {
        // Unlike forgotRequest and forgotReset, this hands back the whole result, so the caller
        // can tell success from failure and read the success string itself.
        viewModelScope.launch { onDone(api.forgotVerify(email, code)) }
    }
    fun forgotReset(email: String, token: String, password: String, confirm: String, onDone: (String) -> Unit) {
        viewModelScope.launch { onDone(when (val r = api.forgotReset(email, token, password, confirm)) { is ApiResult.Success -> r.data; is ApiResult.Failure -> r.message }) }
    }
    fun changePassword(current: String, new: String, onDone: (String?) -> Unit) {
        // A null passed to onDone means the password was changed. Otherwise it carries the failure
        // message.
        viewModelScope.launch { when (val r = api.changePassword(current, new)) { is ApiResult.Success -> onDone(null); is ApiResult.Failure -> onDone(r.message) } }
    }
    fun startMpesa(onDone: (String) -> Unit) {
        // Success and failure text both arrive as a single string.
        viewModelScope.launch { onDone(when (val r = api.mpesaDeposit()) { is ApiResult.Success -> r.data; is ApiResult.Failure -> r.message }) }
    }
    /**
     * Runs without a callback, and the result is ignored.
     */
    fun markNotificationsRead() { viewModelScope.launch { api.markNotificationsRead() } }
}
