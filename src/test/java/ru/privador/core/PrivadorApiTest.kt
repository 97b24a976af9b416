/*
 * Exercises the device-side PrivadorApi and MqttCommandClient end to end against Backends, and
 * checks each device action from the admin side through b.admin. Each test builds its own Backends
 * inside use, so it is closed when the test ends. Most tests first enroll a device with
 * enrollDevice, which yields a RedeemResponse and a PrivadorApi for that device. MQTT tests ask
 * for a broker with withBroker = true. In them, session wraps connect and disconnect, and
 * nextCommand must start before anything is sent, so that the subscription exists when the command
 * is published.
 */
package ru.privador.core

import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.Backends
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
import ru.privador.core.mqtt.MqttPinningTls
import ru.privador.stubs.StubRunner
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

@RunWith(StubRunner::class)
class PrivadorApiTest {
    /**
     * ignoreUnknownKeys lets pendingCommandList decode each pending command into Command even when
     * the answer carries fields that Command does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun redeemEnrollsOnceAndTheCodeShowsTheDevice() = Backends().use { b ->
        val device = PrivadorApi(b.api) { null }
        try {
            runBlocking {
                val code = b.admin.createEnrollment("Склад")
                val req = RedeemRequest(code.code, code.enrollToken, mapOf("model" to "Pixel 8"))
                val r = device.redeem(req)
                // The whole response goes into the failure message, so a blank id can be seen in
                // context.
                assertTrue(r.toString(), listOf(r.deviceId, r.tenantId, r.deviceToken).all { it.isNotBlank() })
                // The broker handed out at enrollment must be a TLS URL on localhost.
                assertTrue(r.mqttBroker, r.mqttBroker.startsWith("ssl://localhost:"))
                // The same code and token are redeemed a second time, and that must fail. The test
                // expects the failure to surface as SerializationException raised inside redeem.
                assertThrows(SerializationException::class.java) { runBlocking { device.redeem(req) } }
                // single fails unless exactly one enrollment has this code, and that enrollment
                // must now name the device that redeemed it.
                assertEquals(r.deviceId, b.admin.listEnrollments().single { it.code == code.code }.deviceId)
            }
        } finally {
            device.close()
        }
    }

    @Test
    fun heartbeatAndInventoryReachTheAdminSide() = Backends().use { b ->
        val (r, device) = b.enrollDevice()
        runBlocking {
            // Battery 87 and the coordinates are checked below through getDevice and deviceTrack.
            assertTrue(device.heartbeat(Heartbeat(87, GeoLocation(55.7558, 37.6173, 12f, System.currentTimeMillis()))).isSuccess())
            val inv = Inventory("SN-1", "356938035643809", "Pixel 9 Pro", "Google", "15", buildJsonObject { put("ram_mb", 8192) })
            assertTrue(device.inventory(inv).isSuccess())
            val d = b.admin.getDevice(r.deviceId)
            assertEquals(87, d.lastBattery)
            assertNotNull(d.lastSeenAt)
            assertEquals("Pixel 9 Pro", d.model)
            // Only the one heartbeat above carried a location, so the track must hold exactly one
            // point; single fails on none or on several.
            val p = b.admin.deviceTrack(r.deviceId).single()
            assertEquals(55.7558 to 37.6173, p.lat to p.lon)
        }
    }

    @Test
    fun commandsArePendingUntilAckedDoneOrFailed() = Backends().use { b ->
        val (r, device) = b.enrollDevice()
        runBlocking {
            b.admin.sendCommand(r.deviceId, "lock")
            b.admin.sendCommand(r.deviceId, "reboot")
            val pending = device.pendingCommandList()
            // Pending commands come back oldest first: lock was sent before reboot.
            assertEquals(listOf(CommandType.LOCK, CommandType.REBOOT), pending.map { it.type })
            // One command is acked as done and the other as failed with an error text, so both
            // terminal states are checked.
            assertTrue(device.ack(pending[0].id, CommandAck(AckStatus.DONE)).isSuccess())
            assertTrue(device.ack(pending[1].id, CommandAck(AckStatus.FAILED, error = "no root")).isSuccess())
            // The history is keyed by id so that the checks do not depend on the order of the
            // admin list.
            val history = b.admin.deviceCommands(r.deviceId).associateBy { it.id }
            assertEquals("done", history.getValue(pending[0].id).status)
            assertEquals("failed" to "no root", history.getValue(pending[1].id).let { it.status to it.error })
            // Once both are acked, neither is pending any more.
            assertEquals(emptyList<Command>(), device.pendingCommandList())
        }
    }

    @Test
    fun mqttDeliversAnAdminCommand() = Backends(withBroker = true).use { b ->
        val (r, _) = b.enrollDevice()
        r.mqtt().session { mqtt ->
            runBlocking {
                // The collector starts before sendCommand. A command published before the
                // subscription exists would not reach first() and the wait would time out.
                val next = nextCommand(mqtt)
                b.admin.sendCommand(r.deviceId, "lock")
                val cmd = next.await()
                assertEquals(CommandType.LOCK, cmd.type)
                // The command that arrives over MQTT carries the same id as the only command in
                // the admin history.
                assertEquals(b.admin.deviceCommands(r.deviceId).single().id, cmd.id)
            }
        }
    }

    @Test
    fun mqttDropsOversizedAndMalformedPayloads() = Backends(withBroker = true).use { b ->
        val (r, _) = b.enrollDevice()
        // "ж" takes two bytes in UTF-8, so 40,000 of them give about 40,050 characters but over
        // 80,000 bytes. The payload is therefore over 64 KiB only when counted in bytes.
        val big = """{"id":"big","type":"lock","params":{"text":"${"ж".repeat(40_000)}"}}"""
        assertTrue(big.length < 65_536 && big.toByteArray().size > 65_536)
        // A separate client publishes straight to the device topic. It trusts the broker through
        // the same MqttPinningTls.factory and sets no credentials.
        val publisher = Mqtt5Client.builder().identifier("test-publisher").serverHost("localhost").serverPort(b.brokerPort)
            .sslConfig().trustManagerFactory(MqttPinningTls.factory).applySslConfig().buildBlocking()
        r.mqtt().session { mqtt ->
            runBlocking {
                val next = nextCommand(mqtt)
                publisher.connect()
                try {
                    // The oversized, non-JSON and unknown-type payloads go out before the valid
                    // one. first() returns the first command delivered, so "good" is seen only if
                    // the three before it were dropped.
                    listOf(big, "not a command", """{"id":"x","type":"self_destruct"}""", """{"id":"good","type":"reboot"}""")
                        .forEach { publisher.publishWith().topic("tenant/${r.tenantId}/device/${r.deviceId}/cmd")
                            .qos(MqttQos.AT_LEAST_ONCE).payload(it.toByteArray()).send() }
                } finally {
                    publisher.disconnect()
                }
                // If "good" never arrives, withTimeout in nextCommand fails the test after 10
                // seconds.
                assertEquals("good", next.await().id)
            }
        }
    }

    @Test
    fun connectingAgainReleasesTheEarlierConnection() = Backends(withBroker = true).use { b ->
        val (r, _) = b.enrollDevice()
        // session connects once, and the block connects a second time on the same client before
        // session disconnects.
        r.mqtt().session { it.connect() } // a second connect, as after a token renewal
        // Device clients that the broker saw connect and not disconnect.
        fun open() = b.brokerLog.readText().let { log ->
            Regex(" as (dpc-\\S+) ").findAll(log).map { it.groupValues[1] }.filter { "Client $it disconnected." !in log }.toList()
        }
        // The broker log is polled for up to 5 seconds, every 100 ms, until no device client is
        // left without a disconnect line.
        val deadline = System.currentTimeMillis() + 5_000
        while (open().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Two connections must appear, one for each connect call.
        assertEquals(2, Regex(" as dpc-").findAll(b.brokerLog.readText()).count())
        // Neither connection may still be open once the client has disconnected.
        assertEquals(emptyList<String>(), open())
    }

    @Test
    fun brokerWithAnotherCertificateIsRefused() {
        // A fresh self-signed certificate is made for CN and SAN localhost, valid for one day. The
        // host name matches, so only the certificate itself differs from the pinned one.
        val dir = Files.createTempDirectory("other-broker").toFile()
        val (key, cert) = File(dir, "broker.key") to File(dir, "broker.crt")
        val openssl = ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
            "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost", "-keyout", key.path, "-out", cert.path)
            .redirectErrorStream(true).start()
        // openssl must be on the PATH. Its output becomes the failure message if it exits with a
        // code other than 0.
        assertEquals(openssl.inputStream.bufferedReader().readText(), 0, openssl.waitFor())
        listOf(dir, key, cert).forEach { it.setReadable(true, false); it.setExecutable(it == dir, false) }
        // The OS picks a free port, and the socket is closed again before mosquitto binds it.
        val port = ServerSocket(0).use { it.localPort }
        val broker = Backends.startMosquitto(port, cert, key)
        try {
            // The token source gives a fixed string; the handshake is expected to fail before any
            // credentials matter.
            val mqtt = MqttCommandClient("ssl://localhost:$port", "tenant-1", "device-1") { "token" }
            val connecting = CompletableFuture.supplyAsync { mqtt.connect() } // bounded below, so a hang fails
            try {
                val e = assertThrows(ExecutionException::class.java) { connecting.get(15, TimeUnit.SECONDS) }
                // The cause chain is walked, so the test passes wherever the SSLHandshakeException
                // is wrapped.
                assertTrue(e.toString(), generateSequence<Throwable>(e) { it.cause }.any { it is SSLHandshakeException })
            } finally {
                // disconnect runs even after a failed connect, so the client is released.
                mqtt.disconnect()
            }
        } finally {
            // The broker process is stopped and awaited before the temporary certificate directory
            // is deleted.
            broker.destroy(); broker.waitFor(); dir.deleteRecursively()
        }
    }

    @Test
    fun simChangeIsHashedInHistoryAndRaisesOneAlert() = Backends().use { b ->
        val (r, device) = b.enrollDevice()
        runBlocking {
            // single fails unless exactly one open sim_changed alert exists for this device.
            suspend fun alert() = b.admin.listAlerts("open", "sim_changed").single { it.deviceId == r.deviceId }
            assertTrue(device.reportSimChange("250011234567890", "8970101234567890123", "MTS").isSuccess())
            val entry = b.admin.deviceSimHistory(r.deviceId).single()
            assertEquals("MTS", entry.simOperator)
            // The history holds a non-blank hash, and it must differ from the raw IMSI that was
            // sent.
            assertTrue(entry.imsiHash.isNotBlank())
            assertNotEquals("250011234567890", entry.imsiHash)
            assertEquals(1, alert().count)
            assertTrue(device.reportSimChange("250029876543210", "8970109876543210987", "Beeline").isSuccess())
            // The second SIM change must raise the count of the same open alert to 2, not open a
            // new alert; single above would fail on a second alert.
            assertEquals(2, alert().count)
            // Every change is kept in the history, so there are two entries.
            assertEquals(2, b.admin.deviceSimHistory(r.deviceId).size)
        }
    }

    @Test
    fun remoteAssistSessionIsAnsweredAndLeavesPending() = Backends().use { b ->
        val (r, device) = b.enrollDevice()
        runBlocking {
            // The remote_assist_request command makes a session that the device can fetch as
            // pending.
            b.admin.sendCommand(r.deviceId, "remote_assist_request")
            val sid = device.remoteAssistPending().sessions.single().session_id
            assertTrue(device.remoteAssistAck(sid, true).isSuccess())
            assertTrue(device.remoteAssistSignal(sid, "offer", "v=0").isSuccess())
            // After the device has answered, the session is no longer pending.
            assertEquals(emptyList<Any>(), device.remoteAssistPending().sessions)
        }
    }

    @Test
    fun policiesAndSecurityReportsMatchTheAdminSide() = Backends().use { b ->
        val (r, device) = b.enrollDevice()
        runBlocking {
            val policies = device.policies()
            // The device sees the same policy ids, in the same order, as the admin list. Together
            // with the next check, this means every policy the admin lists is published.
            assertEquals(b.admin.listPolicies().map { it.id }, policies.map { it.id })
            assertTrue(policies.toString(), policies.isNotEmpty() && policies.all { it.status == "published" })
            assertTrue(device.reportAttestation(AttestationReport(true, "TRUSTED_ENVIRONMENT")).isSuccess())
            assertTrue(device.postNetworkLogs(listOf(mapOf("host" to "example.com", "port" to 443))).isSuccess())
            assertTrue(device.postSecurityLogs(listOf(mapOf("event" to "adb_shell"), mapOf("event" to "reboot"))).isSuccess())
            // The admin view must carry attributes; the !! fails the test otherwise.
            val attrs = b.admin.getDevice(r.deviceId).attributes!!.jsonObject
            assertTrue(attrs.toString(), attrs.getValue("attestation").jsonObject.getValue("passed").jsonPrimitive.boolean)
            // The counters equal the numbers of events posted above: one network event and two
            // security events.
            assertEquals(1, attrs.getValue("network_log_events").jsonPrimitive.int)
            assertEquals(2, attrs.getValue("security_log_events").jsonPrimitive.int)
        }
    }

    /**
     * pendingCommands returns raw JSON text. The "commands" array is taken from it and decoded as
     * a list, and getValue throws if the key is missing.
     */
    private suspend fun PrivadorApi.pendingCommandList(): List<Command> =
        json.decodeFromJsonElement(json.parseToJsonElement(pendingCommands()).jsonObject.getValue("commands"))

    /**
     * The MQTT client takes the device token issued at enrollment as its credential.
     */
    private fun RedeemResponse.mqtt() = MqttCommandClient(mqttBroker, tenantId, deviceId) { deviceToken }

    /** Connects, runs [block] and disconnects, also when connect or [block] throws. */
    private fun MqttCommandClient.session(block: (MqttCommandClient) -> Unit) = try {
        // If connect throws, block never runs, but disconnect still does.
        connect()
        block(this)
    } finally {
        disconnect()
    }

    /** Starts collecting and gives the collector time to subscribe before anything is sent. */
    private suspend fun CoroutineScope.nextCommand(mqtt: MqttCommandClient): Deferred<Command> =
        async(Dispatchers.IO) { withTimeout(10_000) { mqtt.commands().first() } }.also { delay(500) }
}
