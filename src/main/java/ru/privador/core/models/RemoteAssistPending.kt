/*
 * Serializable record of a session id and mode; fields missing from decoded input take the shown
 * defaults.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistPending(
    val session_id: String,
    val mode: String,
    val recording_enabled: Boolean = false,
    val turn: Map<String, String> = emptyMap(),
    val created_at: String? = null,
)
