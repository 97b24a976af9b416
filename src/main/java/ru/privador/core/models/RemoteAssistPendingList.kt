/*
 * Serializable list of pending sessions; a missing sessions field decodes as an empty list.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistPendingList(
    val sessions: List<RemoteAssistPending> = emptyList()
)
