/*
 * Serializable signal message with kind, sender role and body for one session; a missing
 * created_at decodes as null.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistSignalMessage(
    val id: Long,
    val session_id: String,
    val kind: String,
    val from_role: String,
    val body: String,
    val created_at: String? = null
)
