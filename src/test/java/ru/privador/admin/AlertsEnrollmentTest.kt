/*
 * Drives the admin app against an in-process server. One test filters, accepts and closes alerts
 * from the alerts tab. The other creates an enrollment code, redeems it as a device would, and
 * waits for the code list to mark it used. Each test gets fresh Backends, and the screen is closed
 * before the backends.
 */
package ru.privador.admin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.Backends
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.RedeemRequest
import ru.privador.stubs.Screen
import ru.privador.stubs.StubRunner

@RunWith(StubRunner::class)
class AlertsEnrollmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val backends = Backends()
    private val screen = Screen(rule)

    @After
    fun close() {
        screen.close()
        backends.close()
    }

    private fun startSignedIn() {
        backends.signInApp(ApplicationProvider.getApplicationContext())
        screen.start()
        screen.waitFor("Устройств всего")
    }

    @Test
    fun chipsFilterAlertsAndAckAndCloseTakeThemOffTheOpenList() {
        val operators = listOf("MTS", "Beeline")
        // Two devices each report one SIM change, with the index appended to keep their IMSI and
        // ICCID apart, giving two open alerts.
        repeat(2) { i ->
            val (_, device) = backends.enrollDevice()
            runBlocking { device.reportSimChange("25001123456789$i", "897010123456789012$i", operators[i]) }
        }
        startSignedIn()
        screen.click("Тревоги")
        rule.waitUntil(10_000) { screen.texts().count { it == "Смена SIM-карты" } == 2 }
        // The Tamper chip hides both SIM alerts, so the empty text shows that the filter applies.
        screen.click("Tamper")
        screen.waitFor("Нет открытых алертов")
        screen.click("SIM")
        rule.waitUntil(10_000) { screen.texts().count { it == "Смена SIM-карты" } == 2 }

        screen.click("Принять")
        // Accepting takes one alert off the open list and closing takes the other; the server then
        // holds one acknowledged and one closed alert.
        rule.waitUntil(10_000) { screen.texts().count { it == "Смена SIM-карты" } == 1 }
        screen.click("Закрыть")
        screen.waitFor("Нет открытых алертов")
        val statuses = runBlocking { backends.admin.listAlerts() }.map { it.status }.sorted()
        assertEquals(listOf("acknowledged", "closed"), statuses)
    }

    @Test
    fun createdCodeShowsPayloadAndListAndTurnsUsedOnceRedeemed() {
        startSignedIn()
        screen.click("Коды")
        screen.click("Создать код")
        screen.type("Кому код", "Иванов")
        screen.click("Создать код регистрации")
        screen.waitFor("Код создан")
        // The shown payload is the server URL, the code and the enroll token, joined by | in that
        // order.
        val payload = screen.texts().single { it.startsWith(backends.api + "|") }.split("|")
        val code = payload[1]
        assertEquals(listOf(code), runBlocking { backends.admin.listEnrollments() }.map { it.code })

        screen.click("Активные")
        screen.waitFor("Иванов")
        val device = PrivadorApi(payload[0]) { null }
        runBlocking { device.redeem(RedeemRequest(code, payload[2])) }
        device.close()
        // Switching away from the codes tab and back is what lets the test see the redeemed state.
        screen.click("Профиль")
        screen.click("Коды")
        screen.waitFor("использован")
    }
}
