/*
 * Starts the app with no stored session and checks that it opens on login, with the sign-in button
 * shown and the default server URL prefilled.
 */
package ru.privador.admin

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.privador.stubs.Screen
import ru.privador.stubs.StubRunner

@RunWith(StubRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsOnLoginWithoutStoredSession() {
        val screen = Screen(rule)
        screen.start()
        screen.waitFor("Вход администратора")
        assertTrue(screen.texts().toString(), screen.shown("Войти") && screen.shown(PrivadorAdminApp.DEFAULT_API_URL))
    }
}
