/*
 * Loads the SIM change history of one device through app.api.deviceSimHistory and shows it as a
 * list of cards. Each card gives the detection time, the operator, and shortened IMSI and ICCID
 * hashes. A LaunchedEffect fills the history holder and clears the loading flag. The body then
 * chooses a spinner, an empty message or the list from those two values. Failures go to a snackbar
 * and leave the list empty.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.SimHistoryEntry
import ru.privador.admin.util.RelativeTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimHistoryScreen(deviceId: String, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val snackbar = remember { SnackbarHostState() }
    val history = remember { mutableStateOf<List<SimHistoryEntry>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }

    // Keyed on deviceId, so the load is cancelled and started again if the screen is reused for
    // another device.
    LaunchedEffect(deviceId) {
        runCatching { history.value = app.api.deviceSimHistory(deviceId) }
            .onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
        // showSnackbar suspends until the snackbar goes away, so after a failure the spinner stays
        // up until then; failure messages are cut to 140 characters.
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("История SIM") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Order matters: loading is checked first, so the empty message appears only once the
            // load has finished, including after a failed one.
            when {
                loading.value -> CircularProgressIndicator()
                history.value.isEmpty() -> Text("Смен SIM не было", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(history.value) { e ->
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ),
                        ) {
                            Column(Modifier.padding(12.dp).fillMaxWidth()) {
                                // Shows a relative time such as 5 мин назад; a timestamp that
                                // cannot be parsed is shown as received.
                                Text(RelativeTime.format(e.detectedAt), fontWeight = FontWeight.Medium)
                                // A blank operator shows a dash instead of an empty value.
                                Text("Оператор: ${e.simOperator.ifBlank { "—" }}", fontSize = 13.sp)
                                // DevicesTest checks that the reported IMSI digits never appear on
                                // this screen.
                                Text("IMSI: ${shortHash(e.imsiHash)}", fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text("ICCID: ${shortHash(e.iccidHash)}", fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}

// First 12 characters plus an ellipsis; a blank hash shows a dash.
private fun shortHash(h: String): String = when {
    h.isBlank() -> "—"
    // Example: a 12-character hash is kept whole with no ellipsis, while 0123456789abcdef becomes
    // 0123456789ab….
    h.length <= 12 -> h
    else -> h.take(12) + "…"
}
