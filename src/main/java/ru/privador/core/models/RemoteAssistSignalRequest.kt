/*
 * Serializable request pairing a signal kind with its body; both fields are required.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistSignalRequest(
    val kind: String,
    val body: String
)
