/*
 * Walks one device through the control plane from end to end. An admin logs in and creates an
 * enrollment, and the device redeems it. The device then reports telemetry, gets a lock command
 * over MQTT and acknowledges it over HTTP. After that it tries policies, SIM change, logs and
 * remote assist. The jwt and deviceToken variables are read by lambdas handed to each client, so a
 * client sends a token only after the step that sets it. Steps run in order inside runBlocking,
 * and the finally block closes every client.
 */
package ru.privador.example

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.admin.net.AdminApi
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.AckStatus
import ru.privador.core.models.AttestationReport
import ru.privador.core.models.Command
import ru.privador.core.models.CommandAck
import ru.privador.core.models.CommandType
import ru.privador.core.models.GeoLocation
import ru.privador.core.models.Heartbeat
import ru.privador.core.models.Inventory
import ru.privador.core.models.RedeemRequest
import ru.privador.core.models.RedeemResponse
import ru.privador.core.mqtt.MqttCommandClient
import ru.privador.stubs.StubRunner

/**
 * Пример работы устройства с control-plane: шаги по очереди, ответы печатаются.
 *
 * Аргументы — из System.getProperty("privador.args") через пробел: базовый URL API,
 * e-mail и пароль администратора. Ошибка шага печатается, следующие шаги продолжаются.
 */
@RunWith(StubRunner::class)
class DeviceExample {
    /**
     * ignoreUnknownKeys lets the pending-commands reply carry fields that Command does not declare
     * without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun run() {
        // Splits on single spaces and drops blank pieces, so doubled spaces are harmless. A
        // missing property becomes an empty list, and require rejects it.
        val args = System.getProperty("privador.args").orEmpty().split(" ").filter { it.isNotBlank() }
        // Fails with IllegalArgumentException before any client is built. Words after the third
        // are ignored by the destructuring below.
        require(args.size >= 3) { "privador.args: <api> <email> <password>" }
        val (api, email, password) = args
        // Both tokens start null and are captured by the provider lambdas below. Any call made
        // before they are assigned sees null.
        var jwt: String? = null
        var deviceToken: String? = null
        // The lambdas read the variables when they are invoked, so later assignments to jwt and
        // deviceToken reach these clients.
        val admin = AdminApi(baseUrlProvider = { api }, tokenProvider = { jwt })
        val device = PrivadorApi(api) { deviceToken }
        // Kept outside the try so the finally block can disconnect it.
        var mqtt: MqttCommandClient? = null
        runBlocking {
            try {
                // Подготовка на стороне администратора.
                jwt = admin.login(email, password).token
                // Login and enrollment run outside step. A failure here skips every step, closes
                // the clients in finally and fails the test.
                val enroll = admin.createEnrollment("пример")
                println("prep enrollment: code=${enroll.code}")
                // Later steps read r. If redeem throws before assigning it, each read throws
                // UninitializedPropertyAccessException, which step catches and prints.
                lateinit var r: RedeemResponse
                step("redeem") {
                    r = device.redeem(RedeemRequest(
                        code = enroll.code, enrollToken = enroll.enrollToken,
                        device = mapOf("model" to MODEL, "manufacturer" to MANUFACTURER, "os_version" to OS_VERSION),
                    ))
                    // From here on, the device client and the MQTT client get a non-null token.
                    deviceToken = r.deviceToken
                    println("redeem: device=${r.deviceId} tenant=${r.tenantId} broker=${r.mqttBroker}")
                    // A missing enrollment gives null, and null compared with the device id prints
                    // match=false.
                    val e = admin.listEnrollments().firstOrNull { it.code == enroll.code }
                    println("enrollment ${enroll.code}: device=${e?.deviceId} match=${e?.deviceId == r.deviceId}")
                }
                step("report") {
                    val hb = device.heartbeat(Heartbeat(
                        battery = 87,
                        location = GeoLocation(55.7558, 37.6173, 12f, System.currentTimeMillis()),
                    ))
                    val inv = device.inventory(Inventory(
                        serial = "SN-EXAMPLE-0001", imei = "356938035643809",
                        model = MODEL, manufacturer = MANUFACTURER, osVersion = OS_VERSION,
                        attributes = buildJsonObject { put("ram_mb", 8192); put("rooted", false) },
                    ))
                    println("heartbeat: $hb, inventory: $inv")
                    // The admin view of the device should echo the battery value just reported.
                    val d = admin.getDevice(r.deviceId)
                    println("admin device: battery=${d.lastBattery} model=${d.model}")
                }
                // Команда приходит по MQTT и видна через HTTP.
                var waiting: Deferred<Command?>? = null
                // Filled by the receive step. If it stays null, the commands step falls back to
                // the pending list.
                var cmdId: String? = null
                step("mqtt connect") {
                    // Uses the same deviceToken provider as the HTTP client.
                    val c = MqttCommandClient(r.mqttBroker, r.tenantId, r.deviceId) { deviceToken }
                    mqtt = c
                    // connect runs on the IO dispatcher, and only the reasonCode of its result is
                    // printed.
                    println("mqtt connect: ${withContext(Dispatchers.IO) { c.connect() }.reasonCode}")
                    // Collects on IO alongside the following steps. If no command arrives within
                    // 10 s the result is null, and a collection error is printed and also becomes
                    // null.
                    waiting = async(Dispatchers.IO) {
                        runCatching { withTimeoutOrNull(10_000) { c.commands().first() } }
                            .getOrElse { println("mqtt error: ${it.message}"); null }
                    }
                    delay(500) // сбор команд должен начаться до отправки
                }
                // This lock is what the waiting collector should receive.
                step("send") { admin.sendCommand(r.deviceId, "lock"); println("admin: lock sent") }
                step("mqtt receive") {
                    // If the connect step failed, waiting is null and cmd is null, which prints as
                    // none.
                    val cmd = waiting?.await()
                    cmdId = cmd?.id
                    println("mqtt command: ${cmd ?: "none within 10 s"}")
                }
                step("commands") {
                    // A reply without a commands key is treated as an empty array.
                    val body = json.parseToJsonElement(device.pendingCommands()).jsonObject["commands"] ?: JsonArray(emptyList())
                    val pending = json.decodeFromJsonElement(ListSerializer(Command.serializer()), body)
                    println("pending: ${pending.joinToString { "${it.id}:${it.type}:${it.status}" }}")
                    // Prefers the id seen over MQTT, then the first pending LOCK. If neither
                    // exists, error throws and step prints it.
                    val id = cmdId ?: pending.firstOrNull { it.type == CommandType.LOCK }?.id ?: error("no lock command")
                    println("ack $id: ${device.ack(id, CommandAck(status = AckStatus.DONE))}")
                    println("admin commands: ${admin.deviceCommands(r.deviceId).joinToString { "${it.type}=${it.status}" }}")
                }
                // Setting mqtt to null stops finally from disconnecting a second time.
                step("mqtt disconnect") { mqtt?.disconnect(); mqtt = null; println("mqtt disconnected") }
                // ifEmpty prints none when the joined string is empty.
                step("policies") { println("policies: ${device.policies().joinToString { "${it.name} v${it.version}" }.ifEmpty { "none" }}") }
                step("sim change") {
                    println("sim-change: ${device.reportSimChange("250011234567890", "8970101234567890123", "MTS")}")
                    println("sim history: ${admin.deviceSimHistory(r.deviceId).joinToString { "${it.detectedAt} ${it.simOperator}" }}")
                    // Open sim_changed alerts are filtered down to this device.
                    val alerts = admin.listAlerts("open", "sim_changed").filter { it.deviceId == r.deviceId }
                    println("alerts: ${alerts.joinToString { "#${it.id} ${it.title} x${it.count}" }.ifEmpty { "none" }}")
                }
                step("reports") {
                    val att = device.reportAttestation(AttestationReport(passed = true, securityLevel = "TRUSTED_ENVIRONMENT"))
                    val net = device.postNetworkLogs(listOf(mapOf("host" to "example.com", "port" to 443)))
                    val sec = device.postSecurityLogs(listOf(mapOf("event" to "adb_shell")))
                    println("attestation: $att, network-log: $net, security-log: $sec")
                }
                // Queues a remote assist request, reads the pending sessions, acknowledges the
                // first one and sends it an offer signal. No session means error, caught by step.
                step("remote assist") {
                    admin.sendCommand(r.deviceId, "remote_assist_request")
                    val sessions = device.remoteAssistPending().sessions
                    println("remote assist pending: ${sessions.joinToString { "${it.session_id} mode=${it.mode}" }.ifEmpty { "none" }}")
                    val sid = sessions.firstOrNull()?.session_id ?: error("no remote assist session")
                    println("remote assist ack: ${device.remoteAssistAck(sid, true)}, signal: ${device.remoteAssistSignal(sid, "offer", "v=0")}")
                }
            } finally {
                // Клиенты закрываются при любом исходе.
                mqtt?.disconnect()
                // Reached on success and on failure alike, after MQTT is disconnected.
                device.close()
                admin.close()
            }
        }
    }

    /** Выполняет шаг; ошибка печатается и не прерывает пример. */
    private inline fun step(name: String, block: () -> Unit) {
        // step is inline, so its block is inlined into the runBlocking coroutine and may call
        // suspend functions such as redeem or await. Only Exception is caught.
        try {
            block()
        } catch (e: Exception) {
            println("$name error: ${e::class.simpleName}: ${e.message}")
        }
    }

    /**
     * Shared by redeem and inventory so both report the same device metadata.
     */
    private companion object {
        const val MODEL = "Pixel 8"
        const val MANUFACTURER = "Google"
        const val OS_VERSION = "15"
    }
}
