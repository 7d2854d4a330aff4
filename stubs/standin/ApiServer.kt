/*
 * Stand-in for the app's own JSON API, a server that is not in this repository and can't be had:
 * a small working replacement that keeps everything in memory. Auth (register, login, refresh with
 * rotation, logout, access tokens that expire after [accessTtlMillis]), lines (with credentials and
 * this month's usage), contacts and the call history. Bodies are the app's own classes' JSON;
 * errors are {error, message, fields:[{field, message}]}.
 *
 * Alone: `mvn -q exec:java -Dexec.mainClass=standin.ApiServerKt -Dexec.args="8080"`.
 */
package standin

import app.evrolin.ApiErrorBody
import app.evrolin.CallPage
import app.evrolin.CallRecord
import app.evrolin.CallReport
import app.evrolin.Contact
import app.evrolin.ContactRequest
import app.evrolin.FieldError
import app.evrolin.LineCredentials
import app.evrolin.LineRequest
import app.evrolin.LoginRequest
import app.evrolin.Profile
import app.evrolin.RegisterRequest
import app.evrolin.SipLine
import app.evrolin.TokenPair
import app.evrolin.TokenRequest
import app.evrolin.Usage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.Json

class ApiServer(port: Int = 0, var accessTtlMillis: Long = 15 * 60 * 1000L) {
    private class Fail(val status: Int, val error: String, message: String, val fields: List<FieldError> = emptyList()) :
        Exception(message)

    private class User(val profile: Profile, val password: String)
    private class StoredLine(var line: SipLine, var password: String?)

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val refresh = mutableMapOf<String, String>()
    private val lines = mutableMapOf<String, MutableList<StoredLine>>()
    private val contacts = mutableMapOf<String, MutableList<Contact>>()
    private val calls = mutableMapOf<String, MutableList<Pair<CallReport, CallRecord>>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> synchronized(this@ApiServer) { handle(exchange) } }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** Makes every access token handed out so far expire now. */
    @Synchronized fun expireAccessTokens() = access.replaceAll { _, (user, _) -> user to 0L }

    /** Ends every session, as a server restart or a password change elsewhere would. */
    @Synchronized fun endSessions() {
        expireAccessTokens()
        refresh.clear()
    }

    /** Whether [userId] still holds a refresh token. */
    @Synchronized fun hasSession(userId: String) = userId in refresh.values

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange.requestMethod, exchange.requestURI.path, query(exchange), exchange)
        } catch (fail: Fail) {
            fail.status to json.encodeToString(ApiErrorBody.serializer(), ApiErrorBody(fail.error, fail.message, fail.fields))
        } catch (bad: IllegalArgumentException) {
            400 to json.encodeToString(ApiErrorBody.serializer(), ApiErrorBody("bad_request", "The request is not valid."))
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, status, body?.toByteArray() ?: ByteArray(0))
    }

    private inline fun <reified T> body(exchange: HttpExchange): T = json.decodeFromString(exchange.requestBody.readBytes().decodeToString())

    private inline fun <reified T> ok(value: T, status: Int = 200): Pair<Int, String?> = status to json.encodeToString(value)

    private fun route(method: String, path: String, query: Map<String, String>, exchange: HttpExchange): Pair<Int, String?> {
        val parts = path.trim('/').split('/')
        when ("$method ${parts.drop(1).joinToString("/")}") {
            "POST auth/register" -> return register(body(exchange))
            "POST auth/login" -> {
                val request = body<LoginRequest>(exchange)
                val user = users.values.firstOrNull { it.profile.email.equals(request.email, ignoreCase = true) }
                if (user == null || user.password != request.password) {
                    throw Fail(401, "invalid_credentials", "The email address or password is wrong.")
                }
                return ok(tokens(user.profile))
            }
            "POST auth/refresh" -> {
                val userId = refresh.remove(body<TokenRequest>(exchange).refreshToken)
                    ?: throw Fail(401, "invalid_refresh", "The session is no longer valid.")
                return ok(tokens(users.getValue(userId).profile))
            }
            "POST auth/logout" -> {
                refresh.remove(body<TokenRequest>(exchange).refreshToken)
                return 204 to null
            }
        }
        val user = signedIn(exchange)
        return when {
            parts.getOrNull(1) == "lines" -> lines(method, parts.drop(2), user, exchange)
            parts.getOrNull(1) == "contacts" -> contacts(method, parts.getOrNull(2), query, user, exchange)
            parts.getOrNull(1) == "calls" && parts.size == 2 -> calls(method, query, user, exchange)
            else -> throw Fail(404, "not_found", "There is nothing at $path.")
        }
    }

    private fun register(request: RegisterRequest): Pair<Int, String?> {
        val fields = buildList {
            if (request.fullName.isBlank()) add(FieldError("fullName", "Enter your name."))
            if ('@' !in request.email) add(FieldError("email", "Enter a valid email address."))
            else if (users.values.any { it.profile.email.equals(request.email, ignoreCase = true) }) {
                add(FieldError("email", "An account with this email address already exists."))
            }
            if (request.password.length < 10 || request.password.all { it.isLetter() }) {
                add(FieldError("password", "Use at least 10 characters, with a number or symbol."))
            }
        }
        if (fields.isNotEmpty()) throw Fail(400, "validation_failed", "Check the highlighted fields.", fields)
        val profile = Profile(UUID.randomUUID().toString().replace("-", ""), request.fullName.trim(), request.email.trim(), 1)
        users[profile.id] = User(profile, request.password)
        return ok(tokens(profile), 201)
    }

    private fun tokens(profile: Profile): TokenPair {
        val pair = TokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString(), profile)
        access[pair.accessToken] = profile.id to System.currentTimeMillis() + accessTtlMillis
        refresh[pair.refreshToken] = profile.id
        return pair
    }

    private fun signedIn(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (user, expires) = access[token] ?: throw Fail(401, "unauthorized", "Sign in first.")
        if (System.currentTimeMillis() >= expires) throw Fail(401, "token_expired", "The session has expired.")
        return user
    }

    private fun required(vararg pairs: Pair<String, String>) = pairs.filter { it.second.isBlank() }
        .map { FieldError(it.first, "This is needed.") }
        .takeIf { it.isNotEmpty() }
        ?.let { throw Fail(400, "validation_failed", "Check the highlighted fields.", it) }

    private fun lines(method: String, rest: List<String>, user: String, exchange: HttpExchange): Pair<Int, String?> {
        val mine = lines.getOrPut(user) { mutableListOf() }
        if (rest.isEmpty()) {
            return when (method) {
                "GET" -> ok(mine.map { it.line })
                "POST" -> {
                    val request = requestOf(exchange)
                    val password = request.password?.takeIf { it.isNotEmpty() }
                    val line = lineOf(request, UUID.randomUUID().toString(), 1, password != null, mine.isEmpty())
                    mine += StoredLine(line, password)
                    ok(line, 201)
                }
                else -> throw Fail(405, "method_not_allowed", "Not allowed.")
            }
        }
        val stored = mine.firstOrNull { it.line.id == rest[0] } ?: throw Fail(404, "not_found", "That line does not exist.")
        return when ("$method ${rest.drop(1).joinToString("/")}") {
            "PUT " -> {
                val request = requestOf(exchange)
                if (request.version != stored.line.version) {
                    throw Fail(409, "version_conflict", "The line was changed elsewhere. Reload and try again.")
                }
                stored.password = request.password?.takeIf { it.isNotEmpty() } ?: stored.password
                stored.line = lineOf(request, stored.line.id, stored.line.version + 1, stored.password != null, stored.line.defaultLine)
                ok(stored.line)
            }
            "GET credentials" -> {
                val password = stored.password ?: throw Fail(404, "no_password", "No SIP password is stored for this line.")
                val line = stored.line
                ok(LineCredentials(line.id, line.domain, line.port, line.transport, line.username, line.authUsername, line.displayName, password))
            }
            "GET usage" -> ok(usage(user, stored.line))
            else -> throw Fail(404, "not_found", "Not found.")
        }
    }

    private fun requestOf(exchange: HttpExchange): LineRequest {
        val request = body<LineRequest>(exchange)
        required("name" to request.name, "domain" to request.domain, "username" to request.username)
        return request
    }

    private fun lineOf(request: LineRequest, id: String, version: Int, hasSecret: Boolean, defaultLine: Boolean) = SipLine(
        id, request.name.trim(), request.domain.trim(), request.port, request.transport, request.username.trim(),
        request.authUsername, request.displayName, request.phoneNumber, request.bundledMinutes, defaultLine, hasSecret, version,
    )

    private fun usage(user: String, line: SipLine): Usage {
        val monthStart = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        val since = monthStart.atStartOfDay().toInstant(ZoneOffset.UTC)
        val answered = calls[user].orEmpty().map { it.first }.filter {
            it.direction == "OUTGOING" && it.outcome == "ANSWERED" && it.lineId == line.id &&
                runCatching { Instant.parse(it.startedAt) >= since }.getOrDefault(false)
        }
        val billed = answered.sumOf { (it.durationSeconds + 59L) / 60 }
        return Usage(
            monthStart.toString(), answered.size, answered.sumOf { it.durationSeconds.toLong() }, billed,
            line.bundledMinutes, line.bundledMinutes?.let { (it - billed).coerceAtLeast(0) },
        )
    }

    private fun contacts(method: String, id: String?, query: Map<String, String>, user: String, exchange: HttpExchange): Pair<Int, String?> {
        val mine = contacts.getOrPut(user) { mutableListOf() }
        if (id == null) {
            return when (method) {
                "GET" -> {
                    val search = query["search"].orEmpty().trim()
                    ok(mine.filter { search.isEmpty() || it.fullName.contains(search, true) || it.phoneNumber.contains(search, true) }
                        .sortedWith(compareBy({ !it.favourite }, { it.fullName.lowercase() })))
                }
                "POST" -> {
                    val request = contactRequest(exchange)
                    val contact = Contact(UUID.randomUUID().toString(), request.fullName.trim(), request.phoneNumber.trim(), request.note, request.favourite, 1)
                    mine += contact
                    ok(contact, 201)
                }
                else -> throw Fail(405, "method_not_allowed", "Not allowed.")
            }
        }
        val index = mine.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw Fail(404, "not_found", "That contact does not exist.")
        return when (method) {
            "PUT" -> {
                val request = contactRequest(exchange)
                if (request.version != mine[index].version) {
                    throw Fail(409, "version_conflict", "The contact was changed elsewhere. Reload and try again.")
                }
                mine[index] = Contact(id, request.fullName.trim(), request.phoneNumber.trim(), request.note, request.favourite, mine[index].version + 1)
                ok(mine[index])
            }
            "DELETE" -> {
                mine.removeAt(index)
                204 to null
            }
            else -> throw Fail(405, "method_not_allowed", "Not allowed.")
        }
    }

    private fun contactRequest(exchange: HttpExchange): ContactRequest {
        val request = body<ContactRequest>(exchange)
        required("fullName" to request.fullName, "phoneNumber" to request.phoneNumber)
        return request
    }

    private fun calls(method: String, query: Map<String, String>, user: String, exchange: HttpExchange): Pair<Int, String?> {
        val mine = calls.getOrPut(user) { mutableListOf() }
        return when (method) {
            "POST" -> {
                val report = body<CallReport>(exchange)
                if (report.direction !in setOf("INCOMING", "OUTGOING")) throw Fail(400, "bad_direction", "Unknown direction ${report.direction}.")
                if (report.outcome !in setOf("ANSWERED", "MISSED", "DECLINED", "CANCELLED", "BUSY", "FAILED")) {
                    throw Fail(400, "bad_outcome", "Unknown outcome ${report.outcome}.")
                }
                mine.firstOrNull { it.first.deviceCallId == report.deviceCallId }?.let { return ok(it.second) }
                val record = CallRecord(
                    UUID.randomUUID().toString(), report.direction, report.outcome, report.remoteNumber,
                    report.remoteName, null, report.startedAt, report.durationSeconds,
                )
                mine += report to record
                ok(record, 201)
            }
            "GET" -> {
                val names = contacts[user].orEmpty().associate { it.phoneNumber to it.fullName }
                val matching = mine.map { it.second }
                    .filter { query["filter"] != "missed" || (it.direction == "INCOMING" && it.outcome == "MISSED") }
                    .sortedByDescending { it.startedAt }
                val limit = query["limit"]?.toIntOrNull() ?: 50
                ok(CallPage(matching.take(limit).map { it.copy(contactName = names[it.remoteNumber]) }, matching.size))
            }
            "DELETE" -> {
                mine.clear()
                204 to null
            }
            else -> throw Fail(405, "method_not_allowed", "Not allowed.")
        }
    }
}

/** The request's query parameters, decoded; both stand-ins read them this way. */
internal fun query(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        key to URLDecoder.decode(value, "UTF-8")
    }

/** Sends [bytes] with [status] and ends the exchange; an empty body is sent as none. */
internal fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    exchange.close()
}

fun main(args: Array<String>) {
    val server = ApiServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toLong() ?: 15 * 60 * 1000L)
    println("JSON API stand-in at ${server.url}")
}
