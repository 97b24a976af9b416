/*
 * Signs an administrator in. The form collects a server URL, an e-mail and a password. The button
 * stores the URL and calls app.api.login in a coroutine; on success it saves the returned token
 * and the e-mail in app.tokenStore before calling onLoggedIn. All form state lives in remembered
 * holders, so it survives recomposition but not leaving the screen. A failure keeps the user on
 * the form, with the error text under the button.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The cast throws unless the application class is PrivadorAdminApp, which holds the token
    // store and api that other screens share.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    val scope = rememberCoroutineScope()
    // Prefilled with the last stored server, else the default URL, which MainActivityTest expects
    // to see on a fresh start.
    val server = remember { mutableStateOf(app.tokenStore.apiBaseUrl ?: PrivadorAdminApp.DEFAULT_API_URL) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.login_title)) }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = server.value,
                onValueChange = { server.value = it },
                label = { Text(stringResource(R.string.login_server)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(stringResource(R.string.login_email)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = {
                    loading.value = true
                    error.value = null
                    // Stored before the call: the api reads the URL on each request.
                    app.tokenStore.apiBaseUrl = server.value.trim().trimEnd('/')
                    scope.launch {
                        // The e-mail is trimmed, but the password is sent exactly as typed.
                        runCatching { app.api.login(email.value.trim(), password.value) }
                            .onSuccess { res ->
                                app.tokenStore.sessionJwt = res.token
                                // The token and e-mail are stored before onLoggedIn, so whatever
                                // opens next can already read the session.
                                app.tokenStore.userEmail = email.value.trim()
                                onLoggedIn()
                            }
                            .onFailure { error.value = it.message?.take(200) ?: "Ошибка" }
                        // Reached after success and failure alike, because runCatching keeps the
                        // exception inside; failure messages are cut to 200 characters, and a
                        // throwable with no message shows the fallback text.
                        loading.value = false
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.login_sign_in))
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
