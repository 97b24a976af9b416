/*
 * Serializable title and URL pair used for BrowserPolicy bookmark entries.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class BrowserBookmark(
    val title: String,
    val url: String,
)
