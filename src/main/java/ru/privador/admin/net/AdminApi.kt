/*
 * Wraps one Ktor client that talks to a JSON admin REST API. Every public suspend method builds
 * its URL from baseUrlProvider, adds the bearer header through auth (login excepted), checks the
 * status with ensureOk, and then decodes the response text with the shared lenient Json. A non-2xx
 * status becomes an IllegalStateException before any decoding runs. Malformed JSON raises a
 * serialization exception straight to the caller.
 */
package ru.privador.admin.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Все эндпоинты — под /api/v1/, авторизация через заголовок Bearer.
class AdminApi(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
) {
    // baseUrl и токен читаются заново при каждом запросе.
    private val json = Json {
        // Unknown response fields are skipped, so extra server fields don't break decoding; with
        // explicitNulls off, null properties are left out of request bodies and absent nullable
        // fields decode as null.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient(OkHttp) {
        // The same Json instance serializes setBody objects; responses bypass ContentNegotiation
        // and are decoded by hand from bodyAsText.
        install(ContentNegotiation) { json(json) }
        install(Logging) { level = LogLevel.NONE }
        // Connecting may take up to 10 s, the whole request up to 30 s, and the socket may sit
        // idle for at most 30 s.
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 30_000
        }
        // These headers go on every request, so bodiless GETs and POSTs also carry the JSON
        // Content-Type.
        defaultRequest {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Accept, ContentType.Application.Json.toString())
            header(HttpHeaders.UserAgent, "PrivadorAdminApp/0.1.0 Android")
        }
    }

    // ── Auth ──
    suspend fun login(email: String, password: String): LoginResponse {
        // auth is not called here, so login is sent without any Authorization header.
        val res = client.post("${baseUrlProvider()}/api/v1/auth/login") {
            setBody(LoginRequest(email = email, password = password))
        }
        ensureOk(res, "login")
        return json.decodeFromString<LoginResponse>(res.bodyAsText())
    }

    suspend fun me(): MeResponse {
        val res = client.get("${baseUrlProvider()}/api/v1/me") {
            auth(this)
        }
        ensureOk(res, "me")
        return json.decodeFromString<MeResponse>(res.bodyAsText())
    }

    // ── Dashboard ──
    suspend fun dashboard(): JsonObject {
        // dashboardKPI calls the same endpoint; this version returns the raw object for fields the
        // typed model doesn't cover.
        val res = client.get("${baseUrlProvider()}/api/v1/dashboard") { auth(this) }
        ensureOk(res, "dashboard")
        return json.decodeFromString<JsonObject>(res.bodyAsText())
    }

    // ── Devices ──
    suspend fun listDevices(): List<AdminDevice> {
        val res = client.get("${baseUrlProvider()}/api/v1/devices") { auth(this) }
        ensureOk(res, "listDevices")
        // The server wraps the list in an object, and only its devices field is returned.
        return json.decodeFromString<DeviceList>(res.bodyAsText()).devices
    }

    suspend fun getDevice(id: String): AdminDevice {
        val res = client.get("${baseUrlProvider()}/api/v1/devices/$id") { auth(this) }
        ensureOk(res, "getDevice")
        return json.decodeFromString<AdminDevice>(res.bodyAsText())
    }

    suspend fun deviceCommands(deviceId: String): List<DeviceCommand> {
        val res = client.get("${baseUrlProvider()}/api/v1/devices/$deviceId/commands") { auth(this) }
        ensureOk(res, "deviceCommands")
        // История может приезжать массивом или обёрнутой. Распарсим оба варианта.
        val text = res.bodyAsText().trim()
        // The format is chosen by the first character after trimming: "[" means a bare array,
        // anything else is decoded as the wrapper object; an empty body fails in the wrapper
        // branch.
        return if (text.startsWith("[")) {
            json.decodeFromString(ListSerializer(DeviceCommand.serializer()), text)
        } else {
            json.decodeFromString<DeviceCommandList>(text).commands
        }
    }

    // ── Policies ──
    suspend fun listPolicies(): List<AdminPolicy> {
        // Only published policies are requested, and the response is parsed in either the array or
        // the wrapped format, as in deviceCommands.
        val res = client.get("${baseUrlProvider()}/api/v1/policies?status=published") { auth(this) }
        ensureOk(res, "listPolicies")
        val text = res.bodyAsText().trim()
        return if (text.startsWith("[")) {
            json.decodeFromString(ListSerializer(AdminPolicy.serializer()), text)
        } else {
            json.decodeFromString<PolicyList>(text).policies
        }
    }

    // ── Commands ──
    suspend fun sendCommand(deviceId: String, type: String, params: Map<String, JsonElement> = emptyMap()) {
        // Returns nothing, so a 2xx status is the only sign of success and the response body is
        // never read.
        val res = client.post("${baseUrlProvider()}/api/v1/commands") {
            auth(this)
            setBody(CommandRequest(deviceId = deviceId, type = type, params = params))
        }
        ensureOk(res, "sendCommand")
    }

    // ── Dashboard KPI ──
    suspend fun dashboardKPI(): DashboardKPI {
        val res = client.get("${baseUrlProvider()}/api/v1/dashboard") { auth(this) }
        ensureOk(res, "dashboardKPI")
        return json.decodeFromString<DashboardKPI>(res.bodyAsText())
    }

    // ── Alerts ──
    suspend fun listAlerts(status: String? = null, eventType: String? = null): List<AdminAlert> {
        // Only non-null filters go into the query; for example, status "open" with eventType null
        // gives "?status=open", and both null give no query string at all.
        val p = buildList {
            status?.let { add("status=$it") }
            eventType?.let { add("event_type=$it") }
        }
        val qs = if (p.isEmpty()) "" else "?${p.joinToString("&")}"
        val res = client.get("${baseUrlProvider()}/api/v1/alerts$qs") { auth(this) }
        ensureOk(res, "listAlerts")
        return json.decodeFromString<AlertList>(res.bodyAsText()).alerts
    }

    /**
     * A bodiless POST; both acknowledging and closing depend only on a 2xx status.
     */
    suspend fun ackAlert(id: Long) {
        val res = client.post("${baseUrlProvider()}/api/v1/alerts/$id/ack") { auth(this) }
        ensureOk(res, "ackAlert")
    }

    suspend fun closeAlert(id: Long) {
        val res = client.post("${baseUrlProvider()}/api/v1/alerts/$id/close") { auth(this) }
        ensureOk(res, "closeAlert")
    }

    // ── Geofences ──
    suspend fun listGeofences(): List<AdminGeofence> {
        val res = client.get("${baseUrlProvider()}/api/v1/geofences") { auth(this) }
        ensureOk(res, "listGeofences")
        return json.decodeFromString<GeofenceList>(res.bodyAsText()).geofences
    }

    // ── Track + SIM history ──
    suspend fun deviceTrack(deviceId: String, from: String? = null, to: String? = null): List<TrackPoint> {
        // from and to are inserted into the query exactly as given, so their format must match
        // what the server expects.
        val p = buildList {
            from?.let { add("from=$it") }
            to?.let { add("to=$it") }
        }
        val qs = if (p.isEmpty()) "" else "?${p.joinToString("&")}"
        val res = client.get("${baseUrlProvider()}/api/v1/devices/$deviceId/track$qs") { auth(this) }
        ensureOk(res, "deviceTrack")
        return json.decodeFromString<TrackResponse>(res.bodyAsText()).points
    }

    suspend fun deviceSimHistory(deviceId: String): List<SimHistoryEntry> {
        val res = client.get("${baseUrlProvider()}/api/v1/devices/$deviceId/sim-history") { auth(this) }
        ensureOk(res, "deviceSimHistory")
        return json.decodeFromString<SimHistoryResponse>(res.bodyAsText()).history
    }

    // ── Enrollments ──
    suspend fun listEnrollments(): List<AdminEnrollment> {
        val res = client.get("${baseUrlProvider()}/api/v1/enrollments") { auth(this) }
        ensureOk(res, "listEnrollments")
        return json.decodeFromString<EnrollmentList>(res.bodyAsText()).enrollments
    }
    /**
     * label is sent as ownerLabel, and the platform defaults to "android".
     */
    suspend fun createEnrollment(label: String, platform: String = "android"): CreateEnrollmentResp {
        val res = client.post("${baseUrlProvider()}/api/v1/enrollments") {
            auth(this); setBody(CreateEnrollmentReq(ownerLabel = label, platform = platform))
        }
        ensureOk(res, "createEnrollment")
        return json.decodeFromString<CreateEnrollmentResp>(res.bodyAsText())
    }

    // ── Bulk commands ──
    suspend fun bulkCommand(deviceIds: List<String>, type: String, params: Map<String, JsonElement> = emptyMap()): BulkResult {
        // All ids go in one request; the per-device outcome comes back inside BulkResult rather
        // than as an exception.
        val res = client.post("${baseUrlProvider()}/api/v1/devices/bulk-command") {
            auth(this); setBody(BulkCommandReq(deviceIds = deviceIds, type = type, params = params))
        }
        ensureOk(res, "bulkCommand")
        return json.decodeFromString<BulkResult>(res.bodyAsText())
    }

    /**
     * When the token is null, the request goes out without Authorization and the server's answer,
     * usually an error status, reaches ensureOk.
     */
    private fun auth(builder: HttpRequestBuilder) {
        val tok = tokenProvider()
        if (tok != null) builder.header(HttpHeaders.Authorization, "Bearer $tok")
    }

    /**
     * The error body is read to build the message; for example, a 401 on me produces "me: HTTP 401
     * — " followed by at most the first 200 characters of the body.
     */
    private suspend fun ensureOk(res: HttpResponse, op: String) {
        if (!res.status.isSuccess()) {
            val code = res.status.value
            val body = res.bodyAsText()
            throw IllegalStateException("$op: HTTP $code — ${body.take(200)}")
        }
    }

    /**
     * Releases the shared client and its OkHttp engine; every method uses that client, so the
     * instance should not be called after this.
     */
    fun close() = client.close()
}
