/*
 * Wraps a serialized list of AdminPolicy entries; an absent policies field decodes as empty.
 */
package ru.privador.admin.net

import kotlinx.serialization.Serializable

@Serializable
data class PolicyList(val policies: List<AdminPolicy> = emptyList())
