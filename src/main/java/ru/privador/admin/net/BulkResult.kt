package ru.privador.admin.net

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent response keys decode as zero or empty.
 */
@Serializable
data class BulkResult(
    val created: Int = 0,
    val failed: Int = 0,
    val errors: List<String> = emptyList(),
)
