/*
 * Renders one alert with buttons that acknowledge or close it, then refresh the shared alert list.
 * The parent hoists the loading flag, the chip index and the list, so this item writes straight
 * into that state. FilterChips maps the selected index to the category sent to the API.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminAlert

/** Alert card with ack/close actions; either action reloads the open alerts for the chosen chip. */
@Composable
internal fun AlertsListItem(
    item: AdminAlert,
    scope: CoroutineScope,
    app: PrivadorAdminApp,
    loading: MutableState<Boolean>,
    selectedFilter: MutableIntState,
    alerts: MutableState<List<AdminAlert>>,
    snackbarHostState: SnackbarHostState,
) {
    // Launches in the caller's scope. If the action fails, the message (cut to 140 characters) is
    // shown and return@launch skips the reload. Otherwise loading is raised while the open alerts
    // are fetched again.
    fun act(call: suspend () -> Unit) {
        scope.launch {
            runCatching { call() }.onFailure {
                snackbarHostState.showSnackbar(it.message?.take(140) ?: "Ошибка")
                return@launch
            }
            loading.value = true
            // The chip index is read at reload time, so a chip changed while the action ran is
            // honoured.
            runCatching { alerts.value = app.api.listAlerts("open", FilterChips[selectedFilter.intValue].second) }
                .onFailure { snackbarHostState.showSnackbar(it.message?.take(140) ?: "Ошибка") }
            loading.value = false
        }
    }

    Column(Modifier.fillMaxWidth()) {
        AlertItem(item)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { act { app.api.ackAlert(item.id) } }) { Text("Принять") }
            TextButton(onClick = { act { app.api.closeAlert(item.id) } }) { Text("Закрыть") }
        }
    }
}
