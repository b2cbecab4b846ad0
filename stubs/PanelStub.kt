/*
 * STAND-IN: the panel's HTTP API can't be had here, so this small in-process server replaces it for
 * the tests and the start command. It keeps its state in memory and does the real work for every
 * endpoint ApiClient calls. M-Pesa, PesaPal and e-mail are stand-ins inside it: deposits stay unpaid
 * until a test's own call (markDepositPaid) credits one, and reset codes go to [outbox].
 */
package com.dorverio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

class PanelStub(seed: File = File("stubs/seed.json")) : AutoCloseable {
    private class ApiError(val code: Int, message: String) : Exception(message)

    private class User(val id: Long, val username: String, val email: String, var password: String, val referredBy: User?) {
        val createdAt = now()
        var balance: BigDecimal = money("0")
        var claimable: BigDecimal = money("0")
        val earnings = mutableListOf<String>()
        var apiKey: String? = null
        val code = "R${1000 + id}"
        val orders = mutableListOf<JSONObject>()
        val repeats = mutableListOf<JSONObject>()
        val transactions = mutableListOf<JSONObject>()
        val deposits = mutableListOf<JSONObject>()
        val notifications = mutableListOf<JSONObject>()
        val idempotent = mutableMapOf<String, Long>()
    }

    private val seedJson = JSONObject(seed.readText())
    private val usdToKes = seedJson.getDouble("usdToKes")
    private val services = seedJson.getJSONArray("services").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val resetCodes = mutableMapOf<String, String>()
    private val resetTokens = mutableMapOf<String, String>()
    private var nextId = 1L

    /** The e-mail stand-in: (address, text) of every message sent. */
    val outbox = mutableListOf<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api") { ex -> respond(ex) }
        start()
    }

    /** Base URL of the API, for ApiKeyStore.baseUrl. */
    val url = "http://127.0.0.1:${server.address.port}/api"

    override fun close() = server.stop(0)

    /** Payment stand-in: the payment of deposit [id] arrived; credits [amount] USD. Only tests call this. */
    fun markDepositPaid(id: Long, amount: String) = synchronized(this) {
        val u = users.first { u -> u.deposits.any { it.getLong("id") == id } }
        val d = u.deposits.first { it.getLong("id") == id }
        if (d.getString("status") != "pending") throw IllegalStateException("deposit $id is ${d.getString("status")}")
        d.put("status", "completed").put("amount", money(amount).toPlainString())
        credit(u, money(amount), "deposit", "${d.getString("method")} deposit #$id")
        notify(u, "Deposit #$id credited: $amount USD.")
    }

    /** Moves an order on (the provider's side). Only tests call this. */
    fun setOrderStatus(id: Long, status: String) = synchronized(this) {
        users.flatMap { it.orders }.first { it.getLong("id") == id }.put("status", status)
    }

    private fun respond(ex: HttpExchange) {
        val (code, body) = try {
            200 to synchronized(this) { route(ex) }
        } catch (e: ApiError) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.removePrefix("/api")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.bufferedReader().readText()
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        val key = "${ex.requestMethod} $path"
        // The PesaPal checkout URL handed out by POST /wallet/pesapal points back at this stub,
        // which answers any path under it with a JSON message and needs no sign-in. A real PesaPal
        // checkout is a payment page on PesaPal's own side. Opening this URL changes no deposit.
        if (key.startsWith("GET /pesapal/checkout/")) return message("PesaPal checkout stand-in: no payment is taken here.")
        when (key) {
            "GET /config" -> return JSONObject().put("usdToKes", usdToKes)
            "POST /auth/signup" -> return signup(b)
            "POST /auth/login" -> return session(users.firstOrNull { it.username == b.optString("username") && it.password == b.optString("password") }
                ?: throw ApiError(401, "Invalid username or password."))
            "POST /auth/apikey" -> return session(users.firstOrNull { it.apiKey != null && it.apiKey == b.optString("key") }
                ?: throw ApiError(401, "Invalid API key."))
            "POST /auth/forgot" -> return forgot(b.optString("email"))
            "POST /auth/forgot/verify" -> {
                val email = b.optString("email")
                if (resetCodes[email] == null || resetCodes[email] != b.optString("code")) throw ApiError(400, "Invalid or expired code.")
                resetCodes.remove(email)
                return JSONObject().put("token", UUID.randomUUID().toString().also { resetTokens[email] = it })
            }
            "POST /auth/forgot/reset" -> {
                val email = b.optString("email")
                if (resetTokens[email] == null || resetTokens[email] != b.optString("token")) throw ApiError(400, "Invalid or expired reset token.")
                val u = users.first { it.email == email }
                u.password = newPassword(b.optString("password"), b.optString("confirm"))
                resetTokens.remove(email)
                notify(u, "Your password was changed.")
                return message("Password updated. You can sign in now.")
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val u = tokens[token] ?: throw ApiError(401, "Unauthenticated: sign in again.")
        val seg = path.trim('/').split('/')
        return when {
            key == "POST /auth/logout" -> { tokens.remove(token); message("Signed out.") }
            key == "GET /me" -> userJson(u)
            key == "POST /auth/password" -> {
                if (b.optString("current") != u.password) throw ApiError(400, "Current password is incorrect.")
                u.password = newPassword(b.optString("new"), b.optString("new"))
                notify(u, "Your password was changed.")
                message("Password changed.")
            }
            key == "GET /balance" -> JSONObject().put("balance", u.balance.toPlainString()).put("currency", "USD")
            key == "GET /services" -> JSONObject().put("services", JSONArray(services.map { JSONObject(it.toString()).put("rateKes", it.getDouble("rate") * usdToKes) }))
            key == "POST /orders" -> JSONObject().put("order", addOrder(u, b, ex.requestHeaders.getFirst("Idempotency-Key")))
            key == "GET /orders" -> page(u.orders, q, "orders").put("total", u.orders.size)
            seg[0] == "orders" && seg.size >= 2 -> orderAction(u, seg, ex.requestMethod)
            key == "GET /repeats" -> JSONObject().put("repeats", JSONArray(u.repeats.reversed()))
            key == "POST /repeats" -> createRepeat(u, b)
            key.startsWith("POST /repeats/") && seg.size == 3 -> repeatAction(u, seg[1].toLong(), seg[2])
            key == "GET /wallet/transactions" -> page(u.transactions, q, "transactions")
            key == "GET /wallet/deposits" -> page(u.deposits, q, "deposits")
            key == "POST /wallet/mpesa" -> {
                val d = deposit(u, "M-Pesa")
                message("M-Pesa: pay to Paybill 400200, account DGX${u.id}. Deposit #${d.getLong("id")} is credited once the payment is verified.")
            }
            key == "POST /wallet/pesapal" -> {
                val id = deposit(u, "PesaPal").getLong("id")
                JSONObject().put("code", "PP$id").put("message", "PesaPal checkout created for deposit #$id.")
                    .put("checkoutUrl", "$url/pesapal/checkout/PP$id")
            }
            key == "GET /referrals" -> JSONObject().put("referralCode", u.code).put("referralLink", "https://shop.example/register?ref=${u.code}")
                .put("totalReferred", users.count { it.referredBy == u }).put("claimable", u.claimable.toPlainString()).put("earnings", JSONArray(u.earnings))
            key == "POST /referrals/claim" -> {
                if (u.claimable.signum() == 0) throw ApiError(400, "Nothing to claim yet.")
                val claimed = u.claimable
                u.claimable = money("0")
                credit(u, claimed, "referral", "Referral earnings")
                JSONObject().put("claimed", claimed.toPlainString()).put("balance", u.balance.toPlainString())
            }
            key == "GET /notifications" -> JSONObject().put("notifications", JSONArray(u.notifications.reversed()))
            key == "POST /notifications/read" -> { u.notifications.forEach { it.put("isRead", 1) }; message("All read.") }
            key == "GET /apikey" -> apiKey(u, u.apiKey == null)
            key == "POST /apikey/regenerate" -> apiKey(u, true)
            else -> throw ApiError(404, "Not found: $key")
        }
    }

    private fun signup(b: JSONObject): JSONObject {
        val username = b.optString("username").trim(); val email = b.optString("email").trim()
        if (!Regex("[A-Za-z0-9_]{3,30}").matches(username)) throw ApiError(400, "Username must be 3 to 30 letters, digits or underscores.")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Enter a valid email address.")
        val password = newPassword(b.optString("password"), b.optString("confirm"))
        if (users.any { it.username.equals(username, true) }) throw ApiError(409, "Username is already taken.")
        if (users.any { it.email.equals(email, true) }) throw ApiError(409, "Email is already registered.")
        val ref = b.optString("referralCode").trim()
        val referrer = if (ref.isEmpty()) null else users.firstOrNull { it.code == ref } ?: throw ApiError(400, "Unknown referral code.")
        users += User(nextId++, username, email, password, referrer)
        return message("Account created. You can sign in now.")
    }

    private fun newPassword(password: String, confirm: String): String {
        if (password.length < 6) throw ApiError(400, "Password must be at least 6 characters.")
        if (password != confirm) throw ApiError(400, "Passwords do not match.")
        return password
    }

    private fun forgot(email: String): JSONObject {
        if (users.any { it.email == email }) {
            val code = "%06d".format(Random.nextInt(1_000_000))
            resetCodes[email] = code
            outbox += email to "Your Digitex password reset code is $code"
        }
        return message("If that email is registered, a reset code has been sent to it.")
    }

    private fun session(u: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JSONObject().put("token", token).put("user", userJson(u))
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("name", u.username)
        .put("email", u.email).put("balance", u.balance.toPlainString()).put("currency", "USD").put("referralCode", u.code)
        .put("apiEnabled", if (u.apiKey != null) 1 else 0).put("createdAt", u.createdAt)

    private fun addOrder(u: User, b: JSONObject, idempotencyKey: String?): Long {
        idempotencyKey?.let { k -> u.idempotent[k]?.let { return it } }
        val s = services.firstOrNull { it.getInt("id") == b.optInt("serviceId") } ?: throw ApiError(400, "Unknown service.")
        val link = b.optString("link").trim(); val qty = b.optLong("quantity")
        if (link.isEmpty()) throw ApiError(400, "Link is required.")
        if (qty < s.getInt("min")) throw ApiError(400, "Minimum quantity is ${s.getInt("min")}.")
        if (qty > s.getInt("max")) throw ApiError(400, "Maximum quantity is ${s.getInt("max")}.")
        val charge = BigDecimal.valueOf(s.getDouble("rate")).multiply(BigDecimal.valueOf(qty))
            .divide(BigDecimal(1000)).setScale(2, RoundingMode.HALF_EVEN)
        if (u.balance < charge) throw ApiError(402, "Insufficient balance: the order costs ${charge.toPlainString()} USD and your balance is ${u.balance.toPlainString()} USD.")
        val id = nextId++
        u.orders += JSONObject().put("id", id).put("serviceId", s.getInt("id")).put("service", s.getString("name")).put("link", link)
            .put("quantity", qty).put("charge", charge.toPlainString()).put("price", charge.toPlainString()).put("status", "Pending")
            .put("startCount", "0").put("remains", qty.toString()).put("cancelRequested", 0).put("createdAt", now())
        credit(u, charge.negate(), "order", "Order #$id")
        idempotencyKey?.let { u.idempotent[it] = id }
        notify(u, "Order #$id placed: ${s.getString("name")} x $qty.")
        u.referredBy?.let { r ->
            val commission = charge.multiply(BigDecimal("0.05")).setScale(2, RoundingMode.HALF_EVEN)
            r.claimable += commission
            r.earnings += "${commission.toPlainString()} USD from ${u.username}'s order #$id"
        }
        return id
    }

    private fun orderAction(u: User, seg: List<String>, method: String): JSONObject {
        val o = u.orders.firstOrNull { it.getLong("id") == seg[1].toLongOrNull() } ?: throw ApiError(404, "Order not found.")
        return when ("$method ${seg.getOrElse(2) { "" }}".trim()) {
            "GET" -> o
            "GET status" -> JSONObject().put("status", o.getString("status")).put("charge", o.getString("charge"))
                .put("startCount", o.getString("startCount")).put("remains", o.getString("remains")).put("currency", "USD")
            "POST cancel" -> {
                if (o.getString("status") !in listOf("Pending", "In progress")) throw ApiError(400, "Order #${o.getLong("id")} is ${o.getString("status")} and can't be cancelled.")
                if (o.getInt("cancelRequested") == 1) throw ApiError(400, "A cancel request for order #${o.getLong("id")} is already under review.")
                JSONObject(o.put("cancelRequested", 1).toString())
                    .put("note", "Cancel request for order #${o.getLong("id")} received. The provider reviews it; any refund goes to your wallet.")
            }
            else -> throw ApiError(404, "Not found.")
        }
    }

    private fun createRepeat(u: User, b: JSONObject): JSONObject {
        val o = u.orders.firstOrNull { it.getLong("id") == b.optLong("orderId") } ?: throw ApiError(404, "Order not found.")
        val cadence = b.optString("cadence")
        if (cadence !in CADENCE_HOURS) throw ApiError(400, "Unknown cadence: $cadence.")
        val maxRuns = if (b.isNull("maxRuns")) null else b.getInt("maxRuns")
        if (maxRuns != null && maxRuns < 1) throw ApiError(400, "Max runs must be at least 1.")
        val r = JSONObject().put("id", nextId++).put("serviceId", if (b.isNull("serviceId")) o.getInt("serviceId") else b.getInt("serviceId"))
            .put("link", b.optString("link").ifBlank { o.getString("link") })
            .put("quantity", if (b.isNull("quantity")) o.getLong("quantity") else b.getLong("quantity"))
            .put("cadence", cadence).put("status", "active").put("runs", 0).put("maxRuns", maxRuns ?: JSONObject.NULL)
            .put("nextRunAt", Instant.now().plusSeconds(3600L * CADENCE_HOURS.getValue(cadence)).toString())
            .put("lastOrderId", o.getLong("id"))
        u.repeats += r
        return r
    }

    private fun repeatAction(u: User, id: Long, action: String): JSONObject {
        val r = u.repeats.firstOrNull { it.getLong("id") == id } ?: throw ApiError(404, "Repeat not found.")
        val status = r.getString("status")
        val next = when (action) {
            "pause" -> "paused".takeIf { status == "active" }
            "resume" -> "active".takeIf { status == "paused" }
            "cancel" -> "cancelled".takeIf { status != "cancelled" }
            else -> throw ApiError(404, "Unknown action: $action.")
        } ?: throw ApiError(400, "Can't $action a repeat that is $status.")
        return r.put("status", next)
    }

    private fun deposit(u: User, method: String) = JSONObject().put("id", nextId++).put("method", method).put("amount", "")
        .put("status", "pending").put("createdAt", now()).also { u.deposits += it }

    private fun credit(u: User, amount: BigDecimal, type: String, reference: String) {
        u.balance += amount
        u.transactions += JSONObject().put("type", type).put("amount", amount.toPlainString())
            .put("balanceAfter", u.balance.toPlainString()).put("reference", reference).put("createdAt", now())
    }

    private fun notify(u: User, text: String) {
        u.notifications += JSONObject().put("id", nextId++).put("message", text).put("isRead", 0).put("createdAt", now())
    }

    private fun apiKey(u: User, renew: Boolean): JSONObject {
        if (renew) u.apiKey = UUID.randomUUID().toString().replace("-", "")
        return JSONObject().put("key", u.apiKey).put("active", true)
    }

    /** Newest first, [perPage] a page. */
    private fun page(list: List<JSONObject>, q: Map<String, String>, name: String): JSONObject {
        val perPage = q["perPage"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return JSONObject().put(name, JSONArray(list.reversed().drop((page - 1) * perPage).take(perPage)))
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private companion object {
        val CADENCE_HOURS = mapOf("hourly" to 1, "every_6_hours" to 6, "every_12_hours" to 12, "daily" to 24,
            "every_3_days" to 72, "weekly" to 168, "monthly" to 720)
        fun money(v: String): BigDecimal = BigDecimal(v).setScale(2, RoundingMode.HALF_EVEN)
        fun now(): String = Instant.now().toString()
    }
}
