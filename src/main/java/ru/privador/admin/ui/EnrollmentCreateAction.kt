/*
 * Sends the create request with the current owner label, then updates the shared screen state. On
 * success it stores the response, clears the label and reloads the list through reloadList; on
 * failure it shows a snackbar.
 */
package ru.privador.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminEnrollment
import ru.privador.admin.net.CreateEnrollmentResp

/**
 * Создание enrollment + перезагрузка списка + обработка ошибок.
 */
internal suspend fun createEnrollmentAndReport(
    app: PrivadorAdminApp,
    ownerLabel: MutableState<String>,
    createdResult: MutableState<CreateEnrollmentResp?>,
    loading: MutableState<Boolean>,
    enrollments: MutableState<List<AdminEnrollment>>,
    snackbar: SnackbarHostState,
    creating: MutableState<Boolean>,
) {
    // runCatching turns any thrown exception into a failure. The snackbar message is cut to 120
    // characters, and a null message is printed as the text null.
    runCatching { app.api.createEnrollment(ownerLabel.value) }
        .onSuccess {
            createdResult.value = it
            ownerLabel.value = ""
            reloadList(loading, app, enrollments, snackbar)
        }
        .onFailure { snackbar.showSnackbar("Ошибка: ${it.message?.take(120)}") }
    // This runs after either branch and only once it has finished. On failure, showSnackbar
    // suspends until the snackbar is dismissed, so the button spinner keeps showing until then.
    creating.value = false
}
