/*
 * Defines the status colours and the app theme wrapper. The wrapper picks the default Material 3
 * dark or light scheme from the system setting. Screens import the colours directly for badges and
 * error text.
 */
package ru.privador.admin.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Status colours shared by the screens.
val DangerRed = Color(0xFFE53935)
val WarnAmber = Color(0xFFFFB300)
val successGreen = Color(0xFF2E7D32)

// Follows the system light/dark setting.
@Composable
fun PrivadorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
