package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Обёртка списка политик: `{ "policies": [...] }`.
 */
@Serializable
data class PolicyEnvelope(val policies: List<Policy> = emptyList())
