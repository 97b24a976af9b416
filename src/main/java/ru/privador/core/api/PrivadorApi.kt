package ru.privador.core.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import ru.privador.core.models.AttestationReport
import ru.privador.core.models.CommandAck
import ru.privador.core.models.Heartbeat
import ru.privador.core.models.Inventory
import ru.privador.core.models.Policy
import ru.privador.core.models.PolicyEnvelope
import ru.privador.core.models.RedeemRequest
import ru.privador.core.models.RedeemResponse
import ru.privador.core.models.RemoteAssistAckRequest
import ru.privador.core.models.RemoteAssistPendingList
import ru.privador.core.models.RemoteAssistSignalRequest
import ru.privador.core.models.SimChangeReport
import java.io.IOException

/**
 * HTTP-слой общения приложения с control-plane PrivadorDPC.
 *
 * На Ktor с движком OkHttp. Эндпоинты (все под /api/v1):
 *   POST /enrollments/redeem                    redeem
 *   POST /devices/me/heartbeat                  телеметрия устройства
 *   POST /devices/me/inventory                  инвентарь железа
 *   GET  /devices/me/commands/pending           отложенные команды устройства
 *   GET  /devices/me/policies                   текущие политики (snapshot)
 *   POST /commands/{command_id}/ack             ack команды
 *   POST /devices/me/sim-change                 смена SIM/IMSI
 *   POST /devices/me/network-log                батч сетевых событий
 *   POST /devices/me/security-log               батч security-событий
 *   GET  /devices/me/remote-assist/pending      отложенные запросы удалённой помощи
 *   POST /devices/me/remote-assist/{uid}/ack    ack запроса удалённой помощи
 *   POST /devices/me/remote-assist/{uid}/signal сигнальное сообщение удалённой помощи
 *   POST /devices/me/attestation                клиентский результат key attestation
 *
 * TLS — штатная верификация OkHttp/Android. Авторизация: `Authorization: Bearer <token>`,
 * токен отдаёт провайдер [tokenProvider]. Логирование HTTP выключено (LogLevel.NONE).
 */
class PrivadorApi(
    val baseUrl: String,
    /** Bearer для device-авторизации. null -> заголовок не ставится. */
    private val tokenProvider: () -> String?,
) {
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking the client. With
     * explicitNulls = false, null properties are left out of request bodies, e.g.
     * RemoteAssistAckRequest with reason = null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(Logging) {
            // Тела и заголовки (в т.ч. токен) в logcat не пишутся.
            level = LogLevel.NONE
        }
        // Bearer-аутентификация: токен берётся из tokenProvider; при обновлении
        // новый токен выдаётся, только если провайдер вернул не тот, что был.
        install(Auth) {
            bearer {
                // Ktor keeps the loaded token and reuses it. A new value from tokenProvider is
                // picked up only through refreshTokens after a 401. The second BearerTokens
                // argument is not read anywhere in this class.
                loadTokens { tokenProvider()?.let { BearerTokens(it, "") } }
                // Ktor calls this after a 401. Returning null stops the retry. Handing back the
                // token that just failed would only repeat the same rejected request, so the token
                // is returned only if the provider now gives a different one.
                refreshTokens { tokenProvider()?.takeIf { it != oldTokens?.accessToken }
                    ?.let { BearerTokens(it, "") } }
            }
        }
        defaultRequest {
            // JSON по умолчанию для всех запросов.
            contentType(ContentType.Application.Json)
            header(HttpHeaders.UserAgent, "PrivadorDpc/0.1.0 Android")
        }
    }

    /** POST /api/v1/enrollments/redeem — погашение enrollment-запроса; ответ — [RedeemResponse]. */
    suspend fun redeem(req: RedeemRequest): RedeemResponse = withContext(Dispatchers.IO) {
        // This `body()` is the private extension at the bottom of the file, not Ktor's
        // ContentNegotiation decoding.
        client.post("$baseUrl/api/v1/enrollments/redeem") { setBody(req) }.body()
    }

    /** POST /api/v1/devices/me/heartbeat — периодическая телеметрия устройства.
     *  Возвращает HTTP-статус ответа. */
    suspend fun heartbeat(payload: Heartbeat): HttpStatusCode = withContext(Dispatchers.IO) {
        // Only a transport failure throws here. Server errors come back as the returned status.
        client.post("$baseUrl/api/v1/devices/me/heartbeat") { setBody(payload) }.status
    }

    /** POST /api/v1/devices/me/inventory — инвентарь устройства. */
    suspend fun inventory(payload: Inventory): HttpStatusCode = withContext(Dispatchers.IO) {
        client.post("$baseUrl/api/v1/devices/me/inventory") { setBody(payload) }.status
    }

    /** GET /api/v1/devices/me/commands/pending — отложенные команды для устройства.
     *  Возвращает тело ответа строкой — разбирает вызывающий. */
    suspend fun pendingCommands(): String = withContext(Dispatchers.IO) {
        // Error responses come back as text too. The caller gets no status to tell them apart.
        client.get("$baseUrl/api/v1/devices/me/commands/pending").bodyAsText()
    }

    /** GET /api/v1/devices/me/policies — snapshot действующих политик. Тело разбирается
     *  как [PolicyEnvelope], возвращается его список [Policy]. */
    suspend fun policies(): List<Policy> = withContext(Dispatchers.IO) {
        client.get("$baseUrl/api/v1/devices/me/policies").body<PolicyEnvelope>().policies
    }

    /** POST /api/v1/commands/{command_id}/ack — подтверждение выполнения (или ошибки)
     *  одной команды устройством. */
    suspend fun ack(commandId: String, ack: CommandAck): HttpStatusCode = withContext(Dispatchers.IO) {
        // commandId is put into the path as is, with no escaping.
        client.post("$baseUrl/api/v1/commands/$commandId/ack") { setBody(ack) }.status
    }

    /** POST /api/v1/devices/me/sim-change — отчёт о смене SIM-карты. */
    suspend fun reportSimChange(
        imsi: String,
        iccid: String,
        operator: String,
    ): HttpStatusCode = withContext(Dispatchers.IO) {
        client.post("$baseUrl/api/v1/devices/me/sim-change") {
            setBody(SimChangeReport(imsi = imsi, iccid = iccid, operator = operator))
        }.status
    }

    /** POST /api/v1/devices/me/attestation — клиентский результат key attestation. */
    suspend fun reportAttestation(report: AttestationReport): HttpStatusCode = withContext(Dispatchers.IO) {
        client.post("$baseUrl/api/v1/devices/me/attestation") { setBody(report) }.status
    }

    /** POST /api/v1/devices/me/network-log — батч сетевых событий.
     *  Возвращает HTTP-статус ответа. */
    suspend fun postNetworkLogs(events: List<Map<String, Any?>>): HttpStatusCode = withContext(Dispatchers.IO) {
        client.post("$baseUrl/api/v1/devices/me/network-log") {
            // The body is an already-built String. ContentNegotiation passes a String through
            // unchanged, and the JSON content type comes from defaultRequest.
            setBody(buildEventsBody(events))
        }.status
    }

    /** POST /api/v1/devices/me/security-log — батч security-событий.
     *  Семантика статуса — та же, что у [postNetworkLogs]. */
    suspend fun postSecurityLogs(events: List<Map<String, Any?>>): HttpStatusCode = withContext(Dispatchers.IO) {
        client.post("$baseUrl/api/v1/devices/me/security-log") {
            setBody(buildEventsBody(events))
        }.status
    }

    /** Собирает тело `{"events":[...]}`: каждый event-map становится JSON-объектом. */
    private fun buildEventsBody(events: List<Map<String, Any?>>): String {
        val arr = buildJsonArray {
            events.forEach { ev ->
                add(buildJsonObject {
                    // Every event value goes through toJsonElement, so arbitrary Map values still
                    // serialize.
                    ev.forEach { (k, v) -> put(k, toJsonElement(v)) }
                })
            }
        }
        return buildJsonObject {
            put("events", arr)
        }.toString()
    }

    /** Рекурсивно переводит значение в [JsonElement]; неизвестные типы — строкой через toString(). */
    private fun toJsonElement(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> buildJsonObject {
            // Keys become strings. A null key turns into "null". If two keys have the same string
            // form, the later one overwrites the earlier.
            v.forEach { (k, vv) -> put(k.toString(), toJsonElement(vv)) }
        }
        is List<*> -> buildJsonArray {
            v.forEach { add(toJsonElement(it)) }
        }
        else -> JsonPrimitive(v.toString())
    }

    /** GET /api/v1/devices/me/remote-assist/pending — отложенные запросы удалённой помощи
     *  для этого устройства. */
    suspend fun remoteAssistPending(): RemoteAssistPendingList = withContext(Dispatchers.IO) {
        client.get("$baseUrl/api/v1/devices/me/remote-assist/pending").body<RemoteAssistPendingList>()
    }

    /** POST /api/v1/devices/me/remote-assist/{uuid}/ack — принятие/отклонение запроса.
     *  Тело — [RemoteAssistAckRequest]. */
    suspend fun remoteAssistAck(sessionId: String, accept: Boolean, reason: String? = null): HttpStatusCode =
        withContext(Dispatchers.IO) {
            // sessionId is put into the path as is, with no escaping.
            client.post("$baseUrl/api/v1/devices/me/remote-assist/$sessionId/ack") {
                setBody(RemoteAssistAckRequest(accept = accept, reason = reason))
            }.status
        }

    /** POST /api/v1/devices/me/remote-assist/{uuid}/signal — сигнальное сообщение вида [kind]
     *  с телом [body]. Возвращает HTTP-статус ответа. */
    suspend fun remoteAssistSignal(sessionId: String, kind: String, body: String): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.post("$baseUrl/api/v1/devices/me/remote-assist/$sessionId/signal") {
                setBody(RemoteAssistSignalRequest(kind = kind, body = body))
            }.status
        }

    /** Базовый адрес API. */
    fun getApiBaseUrl(): String = baseUrl

    @Throws(IOException::class)
    fun close() = client.close()
}

/** Разбирает тело ответа собственным Json, в обход ContentNegotiation клиента. */
private suspend inline fun <reified T> HttpResponse.body(): T {
    // The status is not checked before decoding, because the client keeps Ktor's default of not
    // throwing on error statuses. A 4xx/5xx body that does not match T ends in a serialization
    // exception rather than an HTTP error.
    val text = bodyAsText()
    // A new Json is built on every call, and only ignoreUnknownKeys is set. The class's `json`
    // with explicitNulls = false is not used here. So a nullable model field that the server
    // leaves out needs a default, or decoding fails.
    return Json { ignoreUnknownKeys = true }.decodeFromString<T>(text)
}
