package ru.privador.admin.ui

import androidx.compose.runtime.MutableState
import ru.privador.admin.PrivadorAdminApp

// Errors from the profile request are ignored; role and tenant name stay unchanged.
suspend fun loadProfile(app: PrivadorAdminApp, role: MutableState<String?>, tenantName: MutableState<String?>) {
    // Both fields are written only after me() returns, role before tenant name.
    runCatching { app.api.me() }.onSuccess { me -> role.value = me.role; tenantName.value = me.tenantName }
}
