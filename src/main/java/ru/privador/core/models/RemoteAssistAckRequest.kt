/*
 * Serializable payload pairing an accept flag with an optional, null-by-default reason.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistAckRequest(
    val accept: Boolean,
    val reason: String? = null,
)
