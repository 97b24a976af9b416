package ru.privador

import kotlinx.coroutines.runBlocking
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminApi
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.RedeemRequest
import ru.privador.core.models.RedeemResponse
import ru.privador.stubs.ControlPlane
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The stand-ins of one test: the control plane in-process and, when asked, mosquitto on a free port. */
class Backends(withBroker: Boolean = false, cert: File = PINNED_CERT, key: File = PINNED_KEY) : Closeable {
    val brokerPort = ServerSocket(0).use { it.localPort }
    /** What the broker logs: each client's connection and disconnection. */
    val brokerLog: File = File.createTempFile("mosquitto", ".log")
    private val broker = if (withBroker) startMosquitto(brokerPort, cert, key, brokerLog) else null
    val server = ControlPlane(brokerUrl = "ssl://localhost:$brokerPort").also { it.start() }
    val api: String get() = server.baseUrl
    private var jwt: String? = null
    val admin = AdminApi(baseUrlProvider = { api }, tokenProvider = { jwt })
    private val clients = mutableListOf<Closeable>()

    init {
        runBlocking { jwt = admin.login(ADMIN, PASSWORD).token }
    }

    /** Stores a session for this server, as a sign-in does, so that MainActivity opens home. */
    fun signInApp(app: PrivadorAdminApp) {
        app.tokenStore.apiBaseUrl = api
        app.tokenStore.sessionJwt = jwt
        app.tokenStore.userEmail = ADMIN
    }

    /** A device enrolled with a code that the admin side made; its client is closed with the backends. */
    fun enrollDevice(): Pair<RedeemResponse, PrivadorApi> = runBlocking {
        var token: String? = null
        val device = PrivadorApi(api) { token }.also { clients += Closeable(it::close) }
        val code = admin.createEnrollment("Склад")
        val redeemed = device.redeem(RedeemRequest(code.code, code.enrollToken, mapOf("model" to "Pixel 8")))
        token = redeemed.deviceToken
        redeemed to device
    }

    override fun close() {
        clients.forEach { it.close() }
        admin.close()
        server.stop()
        broker?.destroy()
        broker?.waitFor()
    }

    companion object {
        const val ADMIN = "admin@example.com"
        const val PASSWORD = "admin123"
        val PINNED_CERT = File("src/main/resources/ru/privador/core/mqtt/broker.crt").absoluteFile
        val PINNED_KEY = File("stubs/mosquitto/broker.key").absoluteFile

        /** Debian's mosquitto with TLS on [port]; returns once it accepts connections. */
        fun startMosquitto(port: Int, cert: File, key: File, log: File = File.createTempFile("mosquitto", ".log")): Process {
            val conf = File.createTempFile("mosquitto", ".conf").apply {
                setReadable(true, false)
                writeText("listener $port localhost\ncertfile $cert\nkeyfile $key\nallow_anonymous true\npersistence false\n")
            }
            val process = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(log).start()
            repeat(100) {
                if (runCatching { Socket("localhost", port).close() }.isSuccess) return process
                check(process.isAlive) { log.readText() }
                Thread.sleep(50)
            }
            error("mosquitto did not start on $port")
        }
    }
}
