/*
 * Covers the session as the app stores it: a failed sign-in, a good one that persists across a
 * restart, the alert badge, the profile and signing out. store reads the application's token store
 * on each access, so every assertion sees what the app last saved.
 */
package ru.privador.admin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.Backends
import ru.privador.stubs.Screen
import ru.privador.stubs.StubRunner

@RunWith(StubRunner::class)
class SessionTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val backends = Backends()
    private val screen = Screen(rule)
    private val store get() = ApplicationProvider.getApplicationContext<PrivadorAdminApp>().tokenStore

    @After
    fun close() {
        screen.close()
        backends.close()
    }

    @Test
    fun wrongPasswordStaysOnLoginThenSignInOpensHomeAndSurvivesRestart() {
        screen.start()
        screen.type("Сервер", backends.api)
        screen.type("E-mail", Backends.ADMIN)
        screen.type("Пароль", "wrong")
        screen.click("Войти")
        // A wrong password shows the HTTP status and the server's message, the app stays on login,
        // and no token is stored.
        screen.waitFor("HTTP 401")
        assertTrue(screen.shown("неверный e-mail или пароль") && screen.shown("Вход администратора"))
        assertNull(store.sessionJwt)

        screen.type("Пароль", Backends.PASSWORD)
        screen.click("Войти")
        screen.waitFor("Устройств всего")
        assertNotNull(store.sessionJwt)
        assertEquals(Backends.ADMIN, store.userEmail)
        // One successful sign-in saves all three fields.
        assertEquals(backends.api, store.apiBaseUrl)

        // After a restart, the stored session alone takes the app straight to the dashboard.
        screen.restart()
        screen.waitFor("Устройств всего")
        assertTrue(!screen.shown("Вход администратора"))
    }

    @Test
    fun badgeCountsOpenAlertsProfileShowsAccountAndSignOutClearsStore() {
        val (_, device) = backends.enrollDevice()
        runBlocking { device.reportSimChange("250011234567890", "8970101234567890123", "MTS") }
        backends.signInApp(ApplicationProvider.getApplicationContext())
        screen.start()
        screen.waitFor("Устройств всего")
        // The badge count 1 sits between the Тревоги and Коды labels in the screen's text order.
        rule.waitUntil(10_000) { listOf("Тревоги", "1", "Коды") in screen.texts().windowed(3) }

        screen.click("Профиль")
        screen.waitFor("Организация: ООО Пример")
        assertTrue(screen.shown(Backends.ADMIN) && screen.shown("ADMIN"))

        screen.click("Выйти")
        screen.waitFor("Вход администратора")
        assertNull(store.sessionJwt)
        assertNull(store.userEmail)
        // Signing out clears the server URL as well, so the next login form starts from the
        // default one.
        assertNull(store.apiBaseUrl)
    }
}
