/*
 * Renders the content inside a pull-to-refresh box: a centered empty-state message when there are
 * no alerts and no load is running, otherwise a lazy column of alert rows. The class holds the
 * shared Compose state holders, the coroutine scope, the app and the snackbar host, and passes
 * them all to every AlertsListItem.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminAlert

internal class PullToRefreshAlertsContent(
    private val scope: CoroutineScope,
    private val app: PrivadorAdminApp,
    private val alerts: MutableState<List<AdminAlert>>,
    private val loading: MutableState<Boolean>,
    private val selectedFilter: MutableIntState,
    private val snackbarHostState: SnackbarHostState
) {
    // Content of the pull-to-refresh box: an empty-state message or the list of alerts.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        with(boxScope) {
            // While loading with an empty list this check fails, so an empty LazyColumn is drawn
            // and the message does not appear during a refresh.
            if (alerts.value.isEmpty() && !loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Нет открытых алертов", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Returning here keeps the LazyColumn out of composition while the message is
                // shown.
                return
            }

            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by alert id keeps each row's state with its alert when items move or are
                // removed; duplicate ids make the lazy list throw.
                items(alerts.value, key = { it.id }) { item ->
                    AlertsListItem(item, scope, app, loading, selectedFilter, alerts, snackbarHostState)
                }
            }
        }
    }
}
