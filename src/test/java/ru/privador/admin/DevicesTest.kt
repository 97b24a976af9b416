/*
 * Checks the dashboard, the device list, the device details, the track and the SIM history against
 * one enrolled device. Setup enrolls the device and sends one heartbeat and one SIM change through
 * the device client. It then signs the app in and waits for the dashboard before any test runs.
 */
package ru.privador.admin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.Backends
import ru.privador.core.models.GeoLocation
import ru.privador.core.models.Heartbeat
import ru.privador.stubs.Screen
import ru.privador.stubs.StubRunner

/** A device that has enrolled and reported through the device library, seen in the admin app. */
@RunWith(StubRunner::class)
class DevicesTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val backends = Backends()
    private val screen = Screen(rule)
    private lateinit var deviceId: String

    @Before
    fun report() {
        val (redeemed, device) = backends.enrollDevice()
        deviceId = redeemed.deviceId
        runBlocking {
            // Battery 64 comes back as the 🔋 64% badge, and the location as the track point.
            device.heartbeat(Heartbeat(battery = 64, location = GeoLocation(55.7558, 37.6173, 12f)))
            // This SIM change gives the one open alert that the dashboard counts.
            device.reportSimChange("250011234567890", "8970101234567890123", "MTS")
        }
        backends.signInApp(ApplicationProvider.getApplicationContext())
        screen.start()
        screen.waitFor("Устройств всего")
    }

    @After
    fun close() {
        screen.close()
        backends.close()
    }

    /**
     * Waits until the label is immediately followed by its value in the screen's texts, e.g. the
     * pair Устройств всего, 1.
     */
    private fun figure(label: String, value: String) =
        rule.waitUntil(10_000) { listOf(label, value) in screen.texts().windowed(2) }

    @Test
    fun dashboardCountsStateAndItsShortcutsOpenAlertsAndGeofences() {
        figure("Устройств всего", "1")
        figure("Активных", "1")
        figure("Открытых тревог", "1")
        screen.click("Открытых тревог")
        screen.waitFor("Смена SIM-карты")
        screen.click("Сводка")
        screen.click("Геозон")
        screen.waitFor("Geofences (WEB)")
    }

    @Test
    fun devicesListOpensDetailsWhereLockLandsInHistory() {
        screen.click("Устройства")
        screen.waitFor("Склад")
        assertTrue(screen.shown("🔋 64%") && screen.shown("активно"))
        screen.click("Склад")
        screen.waitFor("Модель: Pixel 8")
        screen.click("Заблокировать")
        screen.waitFor("lock — pending")
        // The server holds exactly one command, so the click sent a single lock.
        assertEquals(listOf("lock"), runBlocking { backends.admin.deviceCommands(deviceId) }.map { it.type })
    }

    @Test
    fun trackShowsReportedPointAnotherDayIsEmptyAndSimHistoryShowsChange() {
        screen.click("Устройства")
        screen.click("Склад")
        screen.click("Маршрут")
        // Coordinates are shown with five decimals: 55.7558 reads as 55.75580.
        screen.waitFor("55.75580, 37.61730")
        screen.click("Предыдущий день")
        screen.waitFor("За этот день трек не записан")
        assertTrue(screen.shown("Точек: 0"))
        screen.back()
        screen.click("История SIM")
        screen.waitFor("Оператор: MTS")
        // Only a shortened hash of the IMSI may appear, never the reported digits.
        assertTrue(!screen.shown("250011234567890"))
    }
}
