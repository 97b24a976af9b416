/*
 * Unit checks of the device naming and status rules and of RelativeTime, run with no app or
 * server.
 */
package ru.privador.admin

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.privador.admin.net.AdminDevice
import ru.privador.admin.net.DeviceStatus
import ru.privador.admin.util.RelativeTime
import java.time.Instant

/** The rules that the lists rest on: a device's title and badge, and how times read. */
class ModelRulesTest {
    @Test
    fun displayNameFallsBackFromLabelToModelToSerialToId() {
        val d = AdminDevice(id = "0123456789abcdef", status = "active")
        assertEquals("Склад", d.copy(ownerLabel = "Склад", model = "Pixel").displayName)
        // A label containing the replacement character U+FFFD is skipped in favour of manufacturer
        // plus model.
        assertEquals("Google Pixel", d.copy(ownerLabel = "Ск\uFFFDад", manufacturer = "Google", model = "Pixel").displayName)
        // A blank label falls through to the serial.
        assertEquals("SN1", d.copy(ownerLabel = " ", serial = "SN1").displayName)
        // With nothing else set, the name is the first 8 characters of the id.
        assertEquals("01234567", d.displayName)
    }

    @Test
    fun statusBadgeIgnoresCaseAndMapsUnknownToOther() {
        assertEquals(DeviceStatus.LOST, AdminDevice(id = "d", status = "LOST").statusBadge)
        assertEquals(DeviceStatus.OTHER, AdminDevice(id = "d", status = "pending").statusBadge)
    }

    @Test
    fun relativeTimeReadsInstantsAndKeepsWhatItCannotParse() {
        val now = Instant.now()
        assertEquals("—", RelativeTime.format(null))
        assertEquals("только что", RelativeTime.format(now.toString()))
        // The extra 10 seconds keep each value inside its bucket: 310 s / 60 gives 5.
        assertEquals("5 мин назад", RelativeTime.format(now.minusSeconds(5 * 60 + 10).toString()))
        assertEquals("3 ч назад", RelativeTime.format(now.minusSeconds(3 * 3600 + 10).toString()))
        assertEquals("2 дн назад", RelativeTime.format(now.minusSeconds(2 * 86400 + 10).toString()))
        // Text that is not a timestamp comes back unchanged from both formatters.
        assertEquals("вчера", RelativeTime.format("вчера"))
        assertEquals("вчера", RelativeTime.absolute("вчера"))
    }
}
