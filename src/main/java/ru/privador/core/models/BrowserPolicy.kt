/*
 * Serializable browser policy: snake_case keys map through SerialName, and any key missing from
 * the input takes the default shown.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * By default only downloads are blocked, and the allowed domains and bookmarks start empty.
 */
@Serializable
data class BrowserPolicy(
    @SerialName("home_url")
    val homeUrl: String = "https://home-portal.example",
    @SerialName("allowed_domains")
    val allowedDomains: List<String> = emptyList(),
    val bookmarks: List<BrowserBookmark> = emptyList(),
    @SerialName("block_downloads")
    val blockDownloads: Boolean = true,
    @SerialName("block_clipboard_out")
    val blockClipboardOut: Boolean = false,
    @SerialName("force_default")
    val forceDefault: Boolean = false,
)
