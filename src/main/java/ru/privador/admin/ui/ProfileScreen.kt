/*
 * Shows the signed-in account in a card, followed by a sign-out button. On first composition a
 * LaunchedEffect hands two empty state holders to loadProfile. ProfileCardContent reads the role
 * holder and the organisation line reads the tenant holder, so each part redraws when its value
 * arrives. Signing out is left wholly to the onLogout callback.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    // Both holders start as null, meaning not loaded yet; while the tenant name is null the
    // organisation line is hidden.
    val role = remember { mutableStateOf<String?>(null) }
    val tenantName = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the load runs once each time the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) { loadProfile(app, role, tenantName) }

    Scaffold(topBar = { TopAppBar(title = { Text("Профиль") }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    ProfileCardContent(app, role)
                    // Shown once me() returns a tenant name.
                    tenantName.value?.let {
                        Text(
                            "Организация: $it",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                        )
                    }
                }
            }
            // The button only invokes onLogout; SessionTest checks that the stored session is
            // empty afterwards, and clearing it is up to the caller.
            Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_logout))
            }
        }
    }
}
