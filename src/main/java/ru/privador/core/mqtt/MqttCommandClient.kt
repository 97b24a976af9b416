package ru.privador.core.mqtt

import android.util.Log
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import ru.privador.core.models.Command
import java.net.URI
import java.util.UUID
import javax.net.ssl.SSLHandshakeException

/**
 * MQTT-клиент командного канала устройства на базе `Mqtt5Client`.
 *
 * Безопасность:
 *  - TLS (порт по умолчанию 8883) с pinning через [MqttPinningTls].
 *  - имя CONNECT-пользователя отделено от клиент-идентификатора: юзер =
 *    `device:<deviceId>`, client id = `dpc-<первые8 deviceId>-<случайный суффикс>`.
 *  - payload-лимит [MAX_PAYLOAD_BYTES] проверяется до десериализации.
 *  - неразбираемые сообщения отбрасываются на границе сериализации ([Command]).
 */
class MqttCommandClient(
    brokerUrl: String,
    private val tenantId: String,
    private val deviceId: String,
    private val tokenProvider: () -> String?,
) {
    /**
     * Without a port in the URL, uri.port is -1 and buildClient falls back to 8883.
     */
    private val uri = URI(brokerUrl)
    private var client: Mqtt5BlockingClient? = null
    private val json = Json { ignoreUnknownKeys = true }

    private val cmdTopic = "tenant/$tenantId/device/$deviceId/cmd"

    /** Строит клиент с pinned TLS, автоматическим reconnect и simple auth по токену,
     * но не подключает его. Только конфигурация, без I/O. */
    private fun buildClient(token: String): Mqtt5BlockingClient =
        Mqtt5Client.builder()
            .identifier("dpc-${deviceId.take(8)}-${UUID.randomUUID().toString().take(8)}") // не равен имени пользователя
            .serverHost(uri.host)
            .serverPort(if (uri.port > 0) uri.port else 8883)     // порт по умолчанию — 8883
            .sslConfig()
            .trustManagerFactory(MqttPinningTls.factory)          // pinned TLS
            .applySslConfig()
            .automaticReconnectWithDefaultConfig()                // надёжное соединение
            .addDisconnectedListener(LoggingDisconnectedListener()) // логи здоровья соединения
            .simpleAuth()
            .username("device:$deviceId")                         // `device:<deviceId>`
            .password(token.toByteArray(Charsets.UTF_8))
            .applySimpleAuth()
            .buildBlocking()

    fun connect(): Mqtt5ConnAck {
        // Без токена подключение невозможно.
        val token = tokenProvider() ?: error("no device JWT")
        // The token is read once per build; automatic reconnect reuses these credentials, so a
        // renewed token needs another connect(), which first releases the previous client and its reconnects.
        disconnect()
        val c = buildClient(token)
        // Stored before connecting so disconnect() can still release it if connect fails.
        client = c
        // Blocks until CONNACK; a failure throws and skips the subscription.
        val ack = c.toAsync().connect().get()
        // Подписка на командный топик с QoS 1.
        c.subscribeWith().topicFilter(cmdTopic).qos(MqttQos.AT_LEAST_ONCE).send()
        return ack
    }

    /** Поток команд как холодный [Flow]: байты payload → [Command]; слишком длинные и битые
     * сообщения отбрасываются. При закрытии flow клиент отписывается от топика. Требует
     * предварительного [connect]. */
    fun commands(): Flow<Command> = callbackFlow {
        // Read when collection starts, so connect() must finish before collecting, not merely
        // before calling commands().
        val c = client ?: error("not connected")
        // SUBSCRIBED delivers publishes from every active subscription, not only cmdTopic; each
        // collection adds a callback, disposed when it closes.
        val publishes = c.toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED).subscribe({ pub ->
            try {
                val payload = String(pub.payloadAsBytes, Charsets.UTF_8)
                if (pub.payloadAsBytes.size <= MAX_PAYLOAD_BYTES) {
                    // trySend never suspends; if the callbackFlow buffer is full the command is
                    // dropped without notice, and decode errors go to the catch below.
                    trySend(json.decodeFromString(Command.serializer(), payload))
                }
            } catch (_: Throwable) { /* недоверенный/битый payload — отбрасываем, не падаем */ }
        }, { /* поток publish завершён вместе с сессией */ })
        awaitClose {
            publishes.dispose()
            try {
                // Removing the subscription here means a second collection receives nothing until
                // connect() subscribes again.
                c.toAsync().unsubscribeWith().topicFilter(cmdTopic).send().get()
            } catch (_: Throwable) {}
        }
    }

    /** Явное отключение транспорта. Ошибки игнорируются — client всё равно забывается. */
    fun disconnect() {
        // Failures are ignored so client is always cleared.
        try { client?.disconnect() } catch (_: Throwable) {}
        client = null
    }

    private inner class LoggingDisconnectedListener : MqttClientDisconnectedListener {
        override fun onDisconnected(context: MqttClientDisconnectedContext) {
            // A broker whose certificate fails the pin is not retried, so connect() throws instead of waiting;
            // nor is a client that connect() or disconnect() has released.
            if (context.cause.cause is SSLHandshakeException || context.clientConfig !== client?.config) {
                context.reconnector.reconnect(false)
            }
            Log.w(
                "MqttCommandClient",
                "disconnected: ${context.cause.message}; reconnect=${context.reconnector.isReconnect}",
            )
        }
    }

    private companion object {
        // Лимит длины payload.
        const val MAX_PAYLOAD_BYTES = 65536
    }
}
