// Stand-in for the control-plane server under /api/v1 that AdminApi and PrivadorApi talk to; state in memory.
package ru.privador.stubs

import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import ru.privador.core.mqtt.MqttPinningTls
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One tenant, accounts, policies and geofences from the seed file; everything else (sessions,
 * devices, commands, alerts, enrollments, tracks...) is built from the requests received.
 * Each record is a mutable map of its wire fields, so answers are just projections of it.
 */
class ControlPlane(
    seed: File = File("stubs/seed.json"),
    private val brokerUrl: String = "ssl://localhost:8883",
) {
    private val seedData = Json.parseToJsonElement(seed.readText(Charsets.UTF_8)).jsonObject
    private val tenant = seedData["tenant"]?.jsonObject ?: JsonObject(emptyMap())
    private val tenantId = tenant.str("id") ?: "tenant-1"
    private val accounts = seedData.list("accounts")
    private val policies = seedData.list("policies")
    private val geofences = seedData.list("geofences")

    private val lock = Any()
    private val sessions = HashMap<String, JsonObject>()                  // admin token -> account
    private val deviceTokens = HashMap<String, String>()                  // device token -> device id
    private val devices = LinkedHashMap<String, MutableMap<String, JsonElement>>() // AdminDevice fields
    private val commands = ArrayList<MutableMap<String, JsonElement>>()     // oldest first, with device_id
    private val alerts = ArrayList<MutableMap<String, JsonElement>>()
    private val enrollments = ArrayList<MutableMap<String, JsonElement>>()  // with enroll_token
    private val tracks = HashMap<String, MutableList<JsonObject>>()
    private val simHistory = HashMap<String, MutableList<JsonObject>>()
    private val attestations = ArrayList<MutableMap<String, JsonElement>>() // device_id, received_at, passed
    private val logs = HashMap<String, MutableList<JsonElement>>()          // "<device>/<kind>" -> events
    private val assists = ArrayList<MutableMap<String, JsonElement>>()      // remote-assist sessions
    private val signals = ArrayList<JsonObject>()
    private var alertSeq = 0L
    private var signalSeq = 0L
    private val rnd = SecureRandom()

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var port = 0
    private var mqtt: Mqtt5AsyncClient? = null
    private var mqttReady: CompletableFuture<Mqtt5ConnAck>? = null

    /** Valid after [start]. */
    val baseUrl: String get() = "http://localhost:$port"

    /** Binds the loopback address ([port] 0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newCachedThreadPool()
        s.createContext("/") { handle(it) }
        s.executor = p
        s.start()
        server = s; pool = p
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
        synchronized(lock) {
            runCatching { mqtt?.disconnect() }
            mqtt = null; mqttReady = null
        }
    }

    // ── HTTP plumbing ──

    private class HttpError(val status: Int, message: String, val bearer: Boolean = false) : Exception(message)
    private class Reply(val status: Int, val body: JsonElement)

    private class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val segs: List<String> = ex.requestURI.path.let { p ->
            if (p == "/api/v1" || p.startsWith("/api/v1/")) p.removePrefix("/api/v1").split('/').filter { it.isNotEmpty() }
            else listOf("")
        }
        // AdminApi puts values into the query unencoded, so a literal '+' (time offset) is kept.
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        private val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        private val args = ArrayList<String>()

        /** Matches method and path pattern ("*" = one segment, captured for [arg]). */
        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/')
            if (m != method || ps.size != segs.size) return false
            if (ps.indices.any { ps[it] != "*" && ps[it] != segs[it] }) return false
            args.clear()
            ps.indices.filter { ps[it] == "*" }.mapTo(args) { segs[it] }
            return true
        }

        fun arg(i: Int): String = args[i]

        fun body(): JsonObject {
            if (text.isBlank()) return JsonObject(emptyMap())
            val e = try { Json.parseToJsonElement(text) } catch (e: Exception) { throw HttpError(400, "тело запроса — не JSON") }
            return e as? JsonObject ?: throw HttpError(400, "тело запроса должно быть JSON-объектом")
        }

        private fun dec(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val reply = try {
                val r = Req(ex)
                synchronized(lock) { route(r) }
            } catch (e: HttpError) {
                if (e.bearer) ex.responseHeaders.set("WWW-Authenticate", "Bearer")
                Reply(e.status, obj("error" to e.message))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, obj("error" to (e.message ?: e.toString())))
            }
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun ok(body: JsonElement) = Reply(200, body)

    private fun route(r: Req): Reply {
        fun a() = admin(r)
        fun d() = device(r)
        return when {
            // admin side
            r.on("POST", "auth/login") -> ok(login(r.body()))
            r.on("GET", "me") -> a().let { ok(obj("email" to it["email"], "role" to it["role"], "tenant_name" to tenant["name"])) }
            r.on("GET", "dashboard") -> { a(); ok(dashboard()) }
            r.on("GET", "devices") -> { a(); ok(obj("devices" to devices.values.map { JsonObject(it) })) }
            r.on("POST", "devices/bulk-command") -> { a(); ok(bulkCommand(r.body())) }
            r.on("POST", "commands") -> { a(); Reply(201, postCommand(r.body())) }
            r.on("GET", "policies") -> { a(); ok(obj("policies" to policies.filter { p -> r.query["status"].let { it == null || p.str("status") == it } })) }
            r.on("GET", "geofences") -> { a(); ok(obj("geofences" to geofences)) }
            r.on("GET", "alerts") -> { a(); ok(obj("alerts" to listAlerts(r.query))) }
            r.on("POST", "alerts/*/ack") -> { a(); ok(setAlertStatus(r.arg(0), "acknowledged")) }
            r.on("POST", "alerts/*/close") -> { a(); ok(setAlertStatus(r.arg(0), "closed")) }
            r.on("GET", "enrollments") -> { a(); ok(obj("enrollments" to enrollments.reversed().map {
                it.pick("code", "device_id", "owner_label", "platform", "expires_at", "created_at") })) }
            r.on("POST", "enrollments") -> { a(); Reply(201, createEnrollment(r.body())) }
            // device side (before the devices/* admin routes)
            r.on("POST", "enrollments/redeem") -> ok(redeem(r.body()))
            r.on("POST", "devices/me/heartbeat") -> ok(heartbeat(d(), r))
            r.on("POST", "devices/me/inventory") -> ok(inventory(d(), r.body()))
            r.on("GET", "devices/me/commands/pending") -> d().let { id -> ok(obj("commands" to commands
                .filter { it.str("device_id") == id && it.str("status") == "pending" }.map { wireCommand(it) })) }
            r.on("POST", "commands/*/ack") -> ok(ackCommand(d(), r.arg(0), r.body()))
            r.on("GET", "devices/me/policies") -> { d(); ok(obj("policies" to policies.filter { it.str("status") == "published" })) }
            r.on("POST", "devices/me/sim-change") -> ok(simChange(d(), r.body()))
            r.on("POST", "devices/me/attestation") -> ok(attestation(d(), r.body()))
            r.on("POST", "devices/me/network-log") -> ok(deviceLog(d(), "network", r.body()))
            r.on("POST", "devices/me/security-log") -> ok(deviceLog(d(), "security", r.body()))
            r.on("GET", "devices/me/remote-assist/pending") -> d().let { id -> ok(obj("sessions" to assists
                .filter { it.str("device_id") == id && it.bool("answered") == false }
                .map { it.pick("session_id", "mode", "recording_enabled", "turn", "created_at") })) }
            r.on("POST", "devices/me/remote-assist/*/ack") -> ok(assistAck(d(), r.arg(0), r.body()))
            r.on("POST", "devices/me/remote-assist/*/signal") -> Reply(201, assistSignal(d(), r.arg(0), r.body()))
            // admin side, per device
            r.on("GET", "devices/*") -> { a(); ok(JsonObject(dev(r.arg(0)))) }
            r.on("GET", "devices/*/commands") -> { a(); val id = dev(r.arg(0)).str("id")
                ok(obj("commands" to commands.filter { it.str("device_id") == id }.reversed().map { historyCommand(it) })) }
            r.on("GET", "devices/*/track") -> { a(); ok(track(r.arg(0), r.query)) }
            r.on("GET", "devices/*/sim-history") -> { a(); val id = r.arg(0); dev(id)
                ok(obj("history" to simHistory[id].orEmpty().reversed())) }
            else -> throw HttpError(404, "нет такого пути: ${r.method} ${r.ex.requestURI.path}")
        }
    }

    private fun admin(r: Req): JsonObject =
        r.bearer?.let { sessions[it] } ?: throw HttpError(401, "нужен вход администратора")

    private fun device(r: Req): String =
        r.bearer?.let { deviceTokens[it] } ?: throw HttpError(401, "нужен токен устройства", bearer = true)

    private fun dev(id: String) = devices[id] ?: throw HttpError(404, "устройство не найдено")

    // ── admin handlers ──

    private fun login(b: JsonObject): JsonObject {
        val email = b.need("email")
        val password = b.need("password")
        val account = accounts.firstOrNull { it.str("email").equals(email, ignoreCase = true) && it.str("password") == password }
            ?: throw HttpError(401, "неверный e-mail или пароль")
        return obj("token" to newToken().also { sessions[it] = account })
    }

    private fun dashboard(): JsonObject {
        val now = Instant.now()
        val dayAgo = now.minus(24, ChronoUnit.HOURS)
        fun Map<String, JsonElement>.recent(k: String) = time(k)?.let { it >= dayAgo } == true
        fun alertsOf(type: (String) -> Boolean) = alerts.count {
            type(it.str("event_type") ?: "") && (it.str("status") == "open" || it.recent("last_seen_at"))
        }
        return obj(
            "devices_total" to devices.size,
            "devices_active" to devices.values.count { it.str("status") == "active" },
            "devices_lost" to devices.values.count { it.str("status") == "lost" },
            "devices_offline_24h" to devices.values.count { !it.recent("last_seen_at") },
            "alerts_open" to alerts.count { it.str("status") == "open" },
            "sim_changed_24h" to alertsOf { it == "sim_changed" },
            "tamper_24h" to alertsOf { it.startsWith("tamper") },
            "geofence_events_24h" to alertsOf { it.startsWith("geofence") },
            "geofences_total" to geofences.size,
            "policy_drift_devices_24h" to 0,
            "commands_24h" to commands.count { it.recent("created_at") },
            "commands_pending" to commands.count { it.str("status") == "pending" },
            "enrollments_pending" to enrollments.count { it["device_id"] == JsonNull && it.time("expires_at")?.isAfter(now) == true },
            "compliance_fail_24h" to attestations.count { it.bool("passed") == false && it.recent("received_at") },
        )
    }

    private fun postCommand(b: JsonObject): JsonObject {
        val deviceId = b.need("device_id")
        val type = b.need("type")
        val params = b.objOrNull("params") ?: JsonObject(emptyMap())
        dev(deviceId)
        return JsonObject(createCommand(deviceId, type, params))
    }

    private fun bulkCommand(b: JsonObject): JsonObject {
        val ids = (b["device_ids"] as? JsonArray ?: throw HttpError(400, "нужно поле device_ids"))
            .map { (it as? JsonPrimitive)?.contentOrNull ?: throw HttpError(400, "device_ids: нужны строки") }
        val type = b.need("type")
        val params = b.objOrNull("params") ?: JsonObject(emptyMap())
        val (known, unknown) = ids.partition { it in devices }
        known.forEach { createCommand(it, type, params) }
        return obj("created" to known.size, "failed" to unknown.size, "errors" to unknown.map { "$it: устройство не найдено" })
    }

    private fun createCommand(deviceId: String, type: String, params: JsonObject): MutableMap<String, JsonElement> {
        val c = rec("id" to UUID.randomUUID().toString(), "device_id" to deviceId, "type" to type, "params" to params,
            "status" to "pending", "created_at" to now(), "done_at" to null, "error" to null)
        commands += c
        if (type == "remote_assist_request") assists += rec(
            "session_id" to UUID.randomUUID().toString(), "device_id" to deviceId, "mode" to (params.str("mode") ?: "view"),
            "recording_enabled" to false, "turn" to JsonObject(emptyMap()), "created_at" to now(), "answered" to false)
        publish(deviceId, wireCommand(c))
        return c
    }

    /** ru.privador.core.models.Command */
    private fun wireCommand(c: Map<String, JsonElement>) = c.pick("id", "type", "params", "status", "created_at")

    /** ru.privador.admin.net.DeviceCommand */
    private fun historyCommand(c: Map<String, JsonElement>) = c.pick("id", "type", "status", "created_at", "done_at", "error")

    private fun track(id: String, q: Map<String, String>): JsonObject {
        dev(id)
        fun instant(k: String) = q[k]?.takeIf { it.isNotBlank() }?.let {
            runCatching { Instant.parse(it) }.getOrElse { _ -> throw HttpError(400, "$k: неверное время «$it»") }
        }
        val from = instant("from")
        val to = instant("to")
        return obj("points" to tracks[id].orEmpty().filter { p ->
            val t = p.time("recorded_at") ?: return@filter false
            (from == null || t >= from) && (to == null || t < to)
        })
    }

    private fun listAlerts(q: Map<String, String>) = alerts.reversed()
        .filter { al -> listOf("status", "event_type").all { k -> q[k]?.let { al.str(k) == it } ?: true } }
        .map { JsonObject(it) }

    private fun setAlertStatus(id: String, status: String): JsonObject {
        val n = id.toLongOrNull()
        val al = alerts.firstOrNull { n != null && it.str("id") == n.toString() } ?: throw HttpError(404, "алерт не найден")
        al["status"] = JsonPrimitive(status)
        return JsonObject(al)
    }

    private fun createEnrollment(b: JsonObject): JsonObject {
        val code = generateSequence { (1..8).map { CODE_CHARS[rnd.nextInt(CODE_CHARS.length)] }.joinToString("") }
            .first { c -> enrollments.none { it.str("code") == c } }
        val token = newToken()
        val expires = Instant.now().plus(24, ChronoUnit.HOURS).toString()
        enrollments += rec("code" to code, "device_id" to null, "owner_label" to (b.str("owner_label") ?: ""),
            "platform" to (b.str("platform") ?: "android"), "expires_at" to expires, "created_at" to now(), "enroll_token" to token)
        return obj("code" to code, "enroll_token" to token, "expires_at" to expires,
            "qr" to obj("api" to baseUrl, "mqtt" to brokerUrl, "token" to token, "code" to code))
    }

    // ── device handlers ──

    private fun redeem(b: JsonObject): JsonObject {
        val code = b.need("code").trim().uppercase()
        val token = b.need("enroll_token")
        val info = b.objOrNull("device") ?: JsonObject(emptyMap())
        val e = enrollments.firstOrNull { it.str("code") == code && it.str("enroll_token") == token }
            ?: throw HttpError(404, "код регистрации не найден")
        if (e["device_id"] != JsonNull) throw HttpError(409, "код регистрации уже использован")
        if (e.time("expires_at")?.isAfter(Instant.now()) != true) throw HttpError(410, "срок действия кода истёк")
        val id = UUID.randomUUID().toString()
        val d = rec("id" to id)
        DEVICE_FIELDS.forEach { d[it] = el(info.str(it)) }
        d += rec("owner_label" to e["owner_label"], "platform" to e["platform"], "status" to "active", "last_ip" to null,
            "last_battery" to null, "last_seen_at" to null, "enrolled_at" to now(), "last_location" to null,
            "attributes" to JsonObject(emptyMap()))
        devices[id] = d
        e["device_id"] = JsonPrimitive(id)
        val deviceToken = newToken().also { deviceTokens[it] = id }
        return obj("device_id" to id, "tenant_id" to tenantId, "device_token" to deviceToken, "mqtt_broker" to brokerUrl)
    }

    private fun heartbeat(id: String, r: Req): JsonObject {
        val b = r.body()
        val loc = b.objOrNull("location")?.let { l ->
            obj("lat" to (l.dbl("lat") ?: throw HttpError(400, "нужно поле location.lat")),
                "lon" to (l.dbl("lon") ?: throw HttpError(400, "нужно поле location.lon")),
                "accuracy" to l.dbl("accuracy"))
        }
        val d = devices.getValue(id)
        b.int("battery")?.let { d["last_battery"] = JsonPrimitive(it) }
        d["last_seen_at"] = JsonPrimitive(now())
        d["last_ip"] = el(r.ex.remoteAddress?.address?.hostAddress)
        if (loc != null) {
            d["last_location"] = loc
            tracks.getOrPut(id) { ArrayList() } += JsonObject(loc + ("recorded_at" to JsonPrimitive(now())))
        }
        return obj("ok" to true)
    }

    private fun inventory(id: String, b: JsonObject): JsonObject {
        val attrs = b.objOrNull("attributes")
        val d = devices.getValue(id)
        DEVICE_FIELDS.forEach { k -> b.str(k)?.let { d[k] = JsonPrimitive(it) } }
        if (attrs != null) mergeAttributes(d, attrs)
        d["last_seen_at"] = JsonPrimitive(now())
        return obj("ok" to true)
    }

    private fun ackCommand(id: String, commandId: String, b: JsonObject): JsonObject {
        val c = commands.firstOrNull { it.str("id") == commandId && it.str("device_id") == id }
            ?: throw HttpError(404, "команда не найдена")
        val status = b.need("status").takeIf { it == "done" || it == "failed" }
            ?: throw HttpError(400, "status: ожидается done или failed")
        c["status"] = JsonPrimitive(status)
        c["done_at"] = JsonPrimitive(now())
        c["error"] = el(b.str("error"))
        c["result"] = b.objOrNull("result") ?: JsonObject(emptyMap())
        return historyCommand(c)
    }

    private fun simChange(id: String, b: JsonObject): JsonObject {
        val imsi = b.need("imsi")
        val iccid = b.str("iccid") ?: ""
        val operator = b.str("operator") ?: ""
        val t = now()
        simHistory.getOrPut(id) { ArrayList() } += obj("detected_at" to t, "imsi_hash" to sha256(imsi),
            "iccid_hash" to (if (iccid.isEmpty()) "" else sha256(iccid)), "sim_operator" to operator)
        val existing = alerts.firstOrNull { it.str("event_type") == "sim_changed" && it.str("device_id") == id && it.str("status") == "open" }
        if (existing != null) {
            existing["count"] = JsonPrimitive((existing.int("count") ?: 1) + 1)
            existing["last_seen_at"] = JsonPrimitive(t)
        } else {
            alerts += rec("id" to ++alertSeq, "event_type" to "sim_changed", "severity" to "high", "title" to "Смена SIM-карты",
                "status" to "open", "device_id" to id, "details" to obj("operator" to operator), "count" to 1,
                "first_seen_at" to t, "last_seen_at" to t)
        }
        return obj("ok" to true)
    }

    private fun attestation(id: String, b: JsonObject): JsonObject {
        val passed = b.bool("passed") ?: throw HttpError(400, "нужно поле passed")
        val report = obj("passed" to passed, "security_level" to b.str("security_level"), "error" to b.str("error"))
        attestations += rec("device_id" to id, "received_at" to now(), "passed" to passed)
        mergeAttributes(devices.getValue(id), mapOf("attestation" to report))
        return obj("accepted" to 1)
    }

    private fun deviceLog(id: String, kind: String, b: JsonObject): JsonObject {
        val events = b["events"] as? JsonArray ?: throw HttpError(400, "нужен массив events")
        val kept = logs.getOrPut("$id/$kind") { ArrayList() }.apply { addAll(events) }
        mergeAttributes(devices.getValue(id), mapOf("${kind}_log_events" to JsonPrimitive(kept.size)))
        return obj("accepted" to events.size)
    }

    private fun session(id: String, sessionId: String) =
        assists.firstOrNull { it.str("session_id") == sessionId && it.str("device_id") == id }
            ?: throw HttpError(404, "сеанс удалённой помощи не найден")

    private fun assistAck(id: String, sessionId: String, b: JsonObject): JsonObject {
        val s = session(id, sessionId)
        val accept = b.bool("accept") ?: throw HttpError(400, "нужно поле accept")
        s += rec("answered" to true, "accepted" to accept, "reason" to b.str("reason"), "answered_at" to now())
        return obj("ok" to true)
    }

    private fun assistSignal(id: String, sessionId: String, b: JsonObject): JsonObject {
        session(id, sessionId)
        val kind = b.need("kind")
        val body = b.need("body")
        val m = obj("id" to ++signalSeq, "session_id" to sessionId, "kind" to kind, "from_role" to "device",
            "body" to body, "created_at" to now())
        signals += m
        return m
    }

    private fun mergeAttributes(d: MutableMap<String, JsonElement>, add: Map<String, JsonElement>) {
        d["attributes"] = JsonObject((d["attributes"] as? JsonObject).orEmpty() + add)
    }

    // ── MQTT: commands go to tenant/{tenant}/device/{device}/cmd, QoS 1 ──

    private fun publish(deviceId: String, command: JsonObject) {
        val topic = "tenant/$tenantId/device/$deviceId/cmd"
        try {
            val (client, ready) = mqttConnection()
            ready.thenCompose {
                client.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE)
                    .payload(command.toString().toByteArray(Charsets.UTF_8)).send()
            }.whenComplete { _, e ->
                if (e != null) System.err.println("control plane: MQTT publish to $topic failed: ${e.cause ?: e}")
            }
        } catch (e: Throwable) {
            System.err.println("control plane: MQTT unavailable ($brokerUrl): $e")
        }
    }

    /** Connects on first use; builds a new client when the last attempt failed or the link dropped. */
    private fun mqttConnection(): Pair<Mqtt5AsyncClient, CompletableFuture<Mqtt5ConnAck>> {
        val c = mqtt
        val f = mqttReady
        if (c != null && f != null && (!f.isDone || (!f.isCompletedExceptionally && c.state.isConnected))) return c to f
        val uri = URI(brokerUrl)
        val tls = uri.scheme != "tcp" && uri.scheme != "mqtt"
        val builder = Mqtt5Client.builder()
            .identifier("control-plane-" + UUID.randomUUID().toString().take(8))
            .serverHost(uri.host ?: "localhost")
            .serverPort(if (uri.port > 0) uri.port else if (tls) 8883 else 1883)
            .simpleAuth().username("control-plane").applySimpleAuth()
        val client = (if (tls) builder.sslConfig().trustManagerFactory(MqttPinningTls.factory).applySslConfig() else builder)
            .buildAsync()
        val ready = client.connect()
        mqtt = client
        mqttReady = ready
        return client to ready
    }

    // ── JSON and small helpers ──

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is List<*> -> JsonArray(v.map { el(it) })
        else -> JsonPrimitive(v.toString())
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { it.first to el(it.second) })
    private fun rec(vararg kv: Pair<String, Any?>): MutableMap<String, JsonElement> =
        kv.associateTo(LinkedHashMap<String, JsonElement>()) { it.first to el(it.second) }

    private fun Map<String, JsonElement>.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun Map<String, JsonElement>.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun Map<String, JsonElement>.dbl(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun Map<String, JsonElement>.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun Map<String, JsonElement>.time(k: String) = str(k)?.let { runCatching { Instant.parse(it) }.getOrNull() }
    private fun Map<String, JsonElement>.need(k: String) = str(k) ?: throw HttpError(400, "нужно поле $k")
    private fun Map<String, JsonElement>.pick(vararg keys: String) = JsonObject(keys.associateWith { this[it] ?: JsonNull })
    private fun Map<String, JsonElement>.list(k: String) =
        (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    private fun Map<String, JsonElement>.objOrNull(k: String): JsonObject? = when (val v = this[k]) {
        null, JsonNull -> null
        is JsonObject -> v
        else -> throw HttpError(400, "$k: нужен JSON-объект")
    }

    private fun now() = Instant.now().toString()
    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { rnd.nextBytes(it) })
    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val DEVICE_FIELDS = listOf("serial", "imei", "model", "manufacturer", "os_version")
    }
}

/** args[0] port (default 8080), args[1] broker URL (default ssl://localhost:8883). */
fun main(args: Array<String>) {
    val plane = ControlPlane(brokerUrl = args.getOrNull(1) ?: "ssl://localhost:8883")
    val port = plane.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("control plane on http://localhost:$port")
    Thread.currentThread().join()
}
