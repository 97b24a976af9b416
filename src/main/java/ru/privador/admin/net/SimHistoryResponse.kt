/*
 * Wraps serialized SimHistoryEntry records; a payload without a history field decodes to an empty
 * list.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class SimHistoryResponse(val history: List<SimHistoryEntry> = emptyList())
