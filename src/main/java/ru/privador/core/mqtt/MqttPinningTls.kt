package ru.privador.core.mqtt

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Pinned TLS для MQTT-брокера.
 *
 * Доверенным считается только сертификат брокера, поставляемый с библиотекой как ресурс
 * `ru/privador/core/mqtt/broker.crt`. Системные CA не используются, поэтому брокер с любым
 * другим сертификатом отвергается на TLS-рукопожатии. Имя хоста проверяет сам HiveMQ.
 */
object MqttPinningTls {
    /** Имя ресурса рядом с классом. */
    private const val CERT_RESOURCE = "broker.crt"

    /** TrustManagerFactory (алгоритм по умолчанию, PKIX) с единственным pinned-сертификатом.
     *  Строится лениво, при первом обращении; нет ресурса — исключение. */
    val factory: TrustManagerFactory by lazy {
        val cert = MqttPinningTls::class.java.getResourceAsStream(CERT_RESOURCE)
            ?.use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            ?: error("pinned broker certificate not found: $CERT_RESOURCE")
        // Пустое хранилище, в нём только сертификат брокера.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("privador-broker", cert)
        }
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
    }
}
