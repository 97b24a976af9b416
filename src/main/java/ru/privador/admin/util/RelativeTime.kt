/*
 * Turns ISO-8601 timestamps from the server into short Russian relative ages or local date-times;
 * text that cannot be parsed passes through unchanged.
 */
package ru.privador.admin.util

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object RelativeTime {
    /**
     * Day.month.year with 24-hour time; absolute applies it in the device's default zone.
     */
    private val absFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    // Accepts "Z" instants and explicit offsets; null when unparsable.
    private fun parse(iso: String): Instant? =
        runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()

    fun format(iso: String?): String {
        if (iso == null) return "—"
        val t = parse(iso) ?: return iso
        // Future times (clock skew) count as "только что".
        val sec = Duration.between(t, Instant.now()).seconds
        return when {
            sec < 60 -> "только что"
            // Integer division floors: 3 h 10 s is 10810 s, and 10810 / 3600 gives 3 ч назад.
            sec < 3600 -> "${sec / 60} мин назад"
            sec < 86400 -> "${sec / 3600} ч назад"
            else -> "${sec / 86400} дн назад"
        }
    }

    fun absolute(iso: String): String =
        parse(iso)?.atZone(ZoneId.systemDefault())?.format(absFmt) ?: iso
}
