/*
 * Exposes the panel's JSON-over-HTTP API as suspend functions that each return an ApiResult. Every
 * public call goes through call, which runs an HttpURLConnection on the IO dispatcher, adds the
 * stored bearer token and any JSON body, and turns the status and body into Success or Failure.
 * map then turns a successful JSON object into data classes through the small parser helpers.
 * ApiKeyStore is shared state: sign-in writes the token, logout clears it, every request reads it,
 * and a placed order's id is appended to the store's local list.
 */
package com.dorverio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The panel's HTTP API: JSON bodies, the bearer token from [keyStore], calls off the main thread.
 * A server error's "error" text, or a network failure, comes back as [ApiResult.Failure].
 */
class ApiClient(private val keyStore: ApiKeyStore) {

    /**
     * Worked cases: 201 with a JSON body gives Success; 404 with {"error":"Not found"} gives
     * Failure("Not found"); 500 with an empty body gives Failure("HTTP 500"). A 302 is read from
     * inputStream but still fails as "HTTP 302" unless its body has an error field.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                // trimEnd('/') means a base URL with or without a trailing slash joins each path,
                // which always starts with "/", using a single slash.
                val c = URL(keyStore.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15_000; c.readTimeout = 30_000
                // With no stored token, as before login or signup, the request goes out without an
                // Authorization header.
                keyStore.accessToken?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                // Extra headers are set after Authorization, and setRequestProperty replaces an
                // earlier value, so a caller header with the same name would win.
                headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    // The body must be written before responseCode is read below, because reading
                    // the code sends the request and the output can no longer be written.
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = c.responseCode
                // errorStream can be null for an error response with no body. The safe calls and
                // orEmpty turn that case into "".
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A blank body becomes an empty object, so the optString fallback supplies the
                // "HTTP code" text. A non-JSON body throws here and is caught below.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (code in 200..299) ApiResult.Success(json) else ApiResult.Failure(json.optString("error", "HTTP $code"))
            } catch (e: Exception) {
                // The catch covers timeouts (15 s connect, 30 s read), I/O and JSON parse errors
                // inside this block. The per-call parsing in map runs later, outside this try.
                ApiResult.Failure(e.message ?: "Network error")
            }
        }

    /**
     * A Failure carries no data of type T, so it is returned unchanged and f runs only on success.
     * The Nothing type parameter lets it stand as ApiResult<T>.
     */
    private inline fun <T> ApiResult<JSONObject>.map(f: (JSONObject) -> T): ApiResult<T> = when (this) {
        is ApiResult.Success -> ApiResult.Success(f(data))
        is ApiResult.Failure -> this
    }

    private fun <T> JSONArray.list(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }
    /**
     * isNull is true both for a missing key and for JSON null, so either one gives Kotlin null
     * instead of a string.
     */
    private fun JSONObject.optStringOrNull(k: String): String? = if (isNull(k)) null else optString(k)

    private fun user(j: JSONObject) = UserProfile(
        j.optLong("id"), j.optString("username"), j.optString("name"), j.optString("email"), j.optString("balance"),
        j.optString("currency", "USD"), j.optString("referralCode"), j.optInt("apiEnabled"), j.optString("createdAt"),
    )
    /**
     * The id is read with getLong, which throws if it is missing. Every other field falls back to
     * an opt default.
     */
    private fun order(j: JSONObject) = Order(
        j.getLong("id"), j.optInt("serviceId"), j.optString("service"), j.optString("link"), j.optLong("quantity"),
        j.optString("charge"), j.optString("price"), j.optString("status"), j.optString("startCount"),
        j.optString("remains"), j.optInt("cancelRequested"), j.optString("createdAt"), j.optStringOrNull("note"),
    )
    /**
     * maxRuns and lastOrderId are checked with isNull first, because optInt and optLong would turn
     * an absent value into 0 instead of null.
     */
    private fun repeat(j: JSONObject) = RepeatItem(
        j.getLong("id"), j.optInt("serviceId"), j.optString("link"), j.optLong("quantity"), j.optString("cadence"),
        j.optString("status"), j.optInt("runs"), if (j.isNull("maxRuns")) null else j.optInt("maxRuns"),
        j.optStringOrNull("nextRunAt"), if (j.isNull("lastOrderId")) null else j.optLong("lastOrderId"), j.optStringOrNull("lastError"),
    )
    private fun apiKey(j: JSONObject) = ApiKeyInfo(j.optString("key"), j.optBoolean("active"))

    /** Keeps the session token of a successful sign-in. */
    private fun session(r: ApiResult<JSONObject>): ApiResult<UserProfile> = r.map {
        // The token is stored in the key store before the user object is parsed, so every later
        // call carries it in the Authorization header.
        keyStore.accessToken = it.getString("token"); user(it.getJSONObject("user"))
    }

    /**
     * If the server config has no usdToKes, the rate falls back to the same default that AppConfig
     * uses.
     */
    suspend fun config() = call("GET", "/config").map { AppConfig(it.optDouble("usdToKes", Money.KES_PER_USD)) }
    suspend fun login(username: String, password: String) =
        session(call("POST", "/auth/login", JSONObject().put("username", username).put("password", password)))
    suspend fun loginWithApiKey(key: String) = session(call("POST", "/auth/apikey", JSONObject().put("key", key)))
    /**
     * also runs for both Success and Failure, so the stored token is cleared even when the server
     * rejects the logout.
     */
    suspend fun logout(): ApiResult<Unit> = call("POST", "/auth/logout").map { }.also { keyStore.accessToken = null }
    suspend fun me() = call("GET", "/me").map(::user)
    suspend fun signup(username: String, email: String, password: String, confirm: String, referralCode: String) =
        call("POST", "/auth/signup", JSONObject().put("username", username).put("email", email).put("password", password)
            .put("confirm", confirm).put("referralCode", referralCode)).map { it.optString("message") }
    suspend fun forgotRequest(email: String) =
        call("POST", "/auth/forgot", JSONObject().put("email", email)).map { it.optString("message") }
    suspend fun forgotVerify(email: String, code: String) =
        call("POST", "/auth/forgot/verify", JSONObject().put("email", email).put("code", code)).map { it.getString("token") }
    suspend fun forgotReset(email: String, token: String, password: String, confirm: String) =
        call("POST", "/auth/forgot/reset", JSONObject().put("email", email).put("token", token).put("password", password)
            .put("confirm", confirm)).map { it.optString("message") }
    suspend fun changePassword(current: String, new: String) =
        call("POST", "/auth/password", JSONObject().put("current", current).put("new", new)).map { it.optString("message") }

    suspend fun balance() = call("GET", "/balance").map { Balance(it.getString("balance")) }
    suspend fun services() = call("GET", "/services").map { j ->
        j.getJSONArray("services").list {
            Service(it.getInt("id"), it.getString("name"), it.optString("category"), it.getDouble("rate"), it.getInt("min"),
                it.getInt("max"), it.optString("platform"), it.optString("description"), it.optString("deliveryTime"), it.optDouble("rateKes", 0.0))
        }
    }

    /** Places an order; the server answers a repeated [idempotencyKey] with the first order. Records its id as this device's. */
    suspend fun addOrder(serviceId: Int, link: String, quantity: Int, idempotencyKey: String) =
        call("POST", "/orders", JSONObject().put("serviceId", serviceId).put("link", link).put("quantity", quantity),
            mapOf("Idempotency-Key" to idempotencyKey)).map { it.getLong("order").also(keyStore::addLocalOrderId) }
    /**
     * Returns one page of orders paired with the server's total count, which a caller can use to
     * work out how many pages there are.
     */
    suspend fun orders(page: Int, perPage: Int) = call("GET", "/orders?page=$page&perPage=$perPage").map {
        it.getJSONArray("orders").list(::order) to it.getInt("total")
    }
    suspend fun orderDetail(id: Long) = call("GET", "/orders/$id").map(::order)
    /**
     * The id in the result comes from the argument, not the response. Every other field may be
     * null when the server leaves it out.
     */
    suspend fun status(id: Long) = call("GET", "/orders/$id/status").map {
        OrderStatus(id, it.optStringOrNull("charge"), it.optStringOrNull("startCount"), it.optStringOrNull("status"),
            it.optStringOrNull("remains"), it.optStringOrNull("currency"))
    }
    suspend fun cancelRequest(id: Long) = call("POST", "/orders/$id/cancel").map(::order)

    suspend fun repeats() = call("GET", "/repeats").map { it.getJSONArray("repeats").list(::repeat) }
    /**
     * Putting a null value with org.json removes the key, so a null serviceId, quantity or maxRuns
     * is left out of the request body.
     */
    suspend fun createRepeat(orderId: Long, serviceId: Int?, link: String, quantity: Long?, cadence: String, maxRuns: Int?) =
        call("POST", "/repeats", JSONObject().put("orderId", orderId).put("serviceId", serviceId).put("link", link)
            .put("quantity", quantity).put("cadence", cadence).put("maxRuns", maxRuns)).map(::repeat)
    /**
     * action is inserted into the path exactly as given, so it must be a path segment the server
     * accepts.
     */
    suspend fun repeatAction(id: Long, action: String) = call("POST", "/repeats/$id/$action").map(::repeat)

    suspend fun walletTransactions(page: Int, perPage: Int) = call("GET", "/wallet/transactions?page=$page&perPage=$perPage").map { j ->
        j.getJSONArray("transactions").list {
            WalletTx(it.optString("type"), it.optString("amount"), it.optString("balanceAfter"), it.optString("reference"), it.optString("createdAt"))
        }
    }
    suspend fun deposits(page: Int, perPage: Int) = call("GET", "/wallet/deposits?page=$page&perPage=$perPage").map { j ->
        j.getJSONArray("deposits").list {
            DepositItem(it.getLong("id"), it.optString("method"), it.optString("amount"), it.optString("status"), it.optString("createdAt"))
        }
    }
    suspend fun mpesaDeposit() = call("POST", "/wallet/mpesa").map { it.optString("message") }
    suspend fun pesapalDeposit() = call("POST", "/wallet/pesapal").map {
        PesapalResult(it.optString("code"), it.optString("message"), it.optString("checkoutUrl"))
    }

    /**
     * A missing earnings array is treated as empty, so the result always holds a list.
     */
    suspend fun referrals() = call("GET", "/referrals").map { j ->
        val e = j.optJSONArray("earnings") ?: JSONArray()
        Referrals(j.optString("referralCode"), j.optString("referralLink"), j.optInt("totalReferred"), j.optString("claimable"),
            (0 until e.length()).map { e.getString(it) })
    }
    /**
     * No map is applied here: the caller gets the raw JSON object on success.
     */
    suspend fun claimReferrals() = call("POST", "/referrals/claim")
    suspend fun notifications() = call("GET", "/notifications").map { j ->
        j.getJSONArray("notifications").list { NotificationItem(it.getLong("id"), it.optString("message"), it.optInt("isRead"), it.optString("createdAt")) }
    }
    suspend fun markNotificationsRead() = call("POST", "/notifications/read")
    suspend fun myApiKey() = call("GET", "/apikey").map(::apiKey)
    /**
     * Returns the new key info. The previous key is replaced on the server side.
     */
    suspend fun regenerateApiKey() = call("POST", "/apikey/regenerate").map(::apiKey)
}
