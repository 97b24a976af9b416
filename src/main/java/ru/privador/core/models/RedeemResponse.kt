/*
 * Serializable reply of four required strings read from snake_case keys; none has a default, so
 * decoding fails when any key is absent.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("tenant_id") val tenantId: String,
    @SerialName("device_token") val deviceToken: String,
    @SerialName("mqtt_broker") val mqttBroker: String,
)
