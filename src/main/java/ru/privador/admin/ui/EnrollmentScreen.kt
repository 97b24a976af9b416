/*
 * Shows an admin screen with two tabs: a pull-to-refresh list of enrollment records loaded from
 * app.api.listEnrollments, and a form that starts creating a new code and then shows the returned
 * code, API address, expiry and QR payload string. All screen state lives in remembered
 * MutableState holders created in EnrollmentScreen. Those holders are passed by reference to the
 * suspend helpers, which write results back so Compose recomposes. reloadList runs once when the
 * screen is first composed and again on each pull gesture. EnrollmentItem draws one record and
 * marks it as used when it carries a device id.
 */
package ru.privador.admin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privador.admin.PrivadorAdminApp
import ru.privador.admin.net.AdminEnrollment
import ru.privador.admin.net.CreateEnrollmentResp
import ru.privador.admin.theme.successGreen
import ru.privador.admin.util.RelativeTime

/** Генерация enrollment-кодов и список активных. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollmentScreen() {
    // The application context is cast to PrivadorAdminApp. Any host whose Application is a
    // different class gets a ClassCastException on first composition.
    val app = LocalContext.current.applicationContext as PrivadorAdminApp
    // This scope is tied to the composition, so coroutines launched from the click and refresh
    // handlers are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept in remember so queued snackbars survive recomposition; reloadList and the creation
    // helper both post errors here.
    val snackbar = remember { SnackbarHostState() }

    // The when below handles only 0 and 1, so any other value would show nothing under the tab
    // row.
    val tab = remember { mutableIntStateOf(0) } // 0 — список, 1 — создать
    // Starts empty, so the empty-state hint shows until the first load succeeds. After a failed
    // load the previous value is kept.
    val list = remember { mutableStateOf<List<AdminEnrollment>>(emptyList()) }
    // Shared busy flag toggled by reloadList. It drives the pull-to-refresh indicator and is also
    // handed to the creation helper.
    val refreshing = remember { mutableStateOf(false) }

    // Optional label text; an empty string is the default and is passed on as typed, without
    // trimming.
    val ownerLabel = remember { mutableStateOf("") }
    // While true the create button is disabled. The click handler sets it before launching, so a
    // second tap cannot start another request before the coroutine begins.
    val creating = remember { mutableStateOf(false) }
    // Null until a creation response arrives; the result card under the button is drawn only when
    // this is non-null.
    val created = remember { mutableStateOf<CreateEnrollmentResp?>(null) }

    // Keyed on Unit, so this runs once per entry into composition and not on recomposition.
    // Because reloadList sets refreshing first, the indicator also shows during this initial load.
    LaunchedEffect(Unit) { reloadList(refreshing, app, list, snackbar) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Enrollment-коды") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The highlighted tab follows tab.intValue, and each Tab click writes its own index
            // back.
            TabRow(
                selectedTabIndex = tab.intValue,
                tabs = {
                    Tab(
                        selected = tab.intValue == 0,
                        onClick = { tab.intValue = 0 },
                        text = { Text("Активные") },
                    )
                    Tab(
                        selected = tab.intValue == 1,
                        onClick = { tab.intValue = 1 },
                        text = { Text("Создать код") },
                    )
                },
            )

            // Text field contents and the last creation response live in state above this when, so
            // switching tabs keeps them.
            when (tab.intValue) {
                // isRefreshing mirrors the flag reloadList toggles, so the spinner hides once a
                // load ends, whether it succeeded or failed.
                0 -> PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { reloadList(refreshing, app, list, snackbar) } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // An empty server result and a first load that failed both end up here,
                    // showing the same hint.
                    if (list.value.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Нет активных enrollment-кодов. Откройте таб «Создать код».",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        LazyColumn(contentPadding = PaddingValues(16.dp)) {
                            // Items are keyed by code, so codes must be unique within the list;
                            // LazyColumn throws on duplicate keys.
                            items(list.value, key = { it.code }) { e ->
                                EnrollmentItem(e)
                                // The spacer sits inside each item, so an 8dp gap follows every
                                // card, including the last.
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }

                1 -> Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = ownerLabel.value,
                        onValueChange = { ownerLabel.value = it },
                        label = { Text("Кому код — для меток (необязательно)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // creating is set synchronously before launch so the button disables on the
                    // same frame as the tap.
                    Button(
                        onClick = {
                            creating.value = true
                            scope.launch {
                                // The helper gets the state holders themselves, not their values,
                                // so its writes reach this screen directly.
                                createEnrollmentAndReport(app, ownerLabel, created, refreshing, list, snackbar, creating)
                            }
                        },
                        enabled = !creating.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The button content receives the creating holder, so it can change while
                        // a request is running.
                        EnrollmentButtonContent(creating)
                    }

                    // The payload joins api, code and token with "|". For example, api "host",
                    // code "AB12" and token "tok" give "host|AB12|tok". The card stays until
                    // created is replaced, including across tab switches.
                    created.value?.let { resp ->
                        val payload = "${resp.qr.api}|${resp.qr.code}|${resp.qr.token}"
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ),
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp).fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    tint = successGreen,
                                    modifier = Modifier.size(36.dp),
                                )
                                Spacer(Modifier.height(8.dp))
                                Text("Код создан", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                Spacer(Modifier.height(14.dp))
                                // Большой код в моноширинном шрифте.
                                Surface(
                                    shape = MaterialTheme.shapes.large,
                                    color = MaterialTheme.colorScheme.surface,
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                ) {
                                    // The plain code from the response is shown large, separately
                                    // from the payload that embeds it.
                                    Text(
                                        text = resp.code,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 30.sp,
                                        letterSpacing = 2.sp,
                                        modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp),
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    text = "API: ${resp.qr.api}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                                // The expiry line appears only when the response has expiresAt,
                                // and is formatted by RelativeTime.absolute.
                                resp.expiresAt?.let { ts ->
                                    Text(
                                        text = RelativeTime.absolute(ts),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp,
                                    )
                                }
                                Spacer(Modifier.height(14.dp))
                                // Строка QR-payload: api|code|token.
                                Surface(
                                    shape = MaterialTheme.shapes.medium,
                                    color = MaterialTheme.colorScheme.surface,
                                ) {
                                    // The payload is limited to three lines, so a longer payload
                                    // is cut off on screen. The Text is not inside a selection
                                    // container, so it cannot be selected.
                                    Text(
                                        text = payload,
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 10.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 3,
                                        modifier = Modifier.padding(10.dp),
                                    )
                                }
                                Spacer(Modifier.height(6.dp))
                                // No QR image is drawn here; only the payload string is shown for
                                // use elsewhere.
                                Text(
                                    text = "Можно распечатать QR-payload через сторонний генератор QR→PNG.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one enrollment as a card. A non-null deviceId counts as used: it switches the icon tint to
 * successGreen, adds the badge and appends the shortened device id.
 */
@Composable
private fun EnrollmentItem(e: AdminEnrollment) {
    val used = e.deviceId != null
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.QrCode,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (used) successGreen else MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column all the row width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = e.code,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    // The badge and its leading spacer are added only for used codes, so unused
                    // codes show just the code text.
                    if (used) {
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = successGreen.copy(alpha = 0.15f),
                        ) {
                            Text(
                                text = "использован",
                                color = successGreen,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
                // Blank or whitespace-only labels are treated as missing, so no empty line is
                // drawn for them.
                val owner = e.ownerLabel?.takeIf { it.isNotBlank() }
                if (owner != null) {
                    Text(
                        text = owner,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // Expiry and device id share one row. If both are null the row is empty and takes
                // no visible height.
                Row(verticalAlignment = Alignment.Top) {
                    e.expiresAt?.let {
                        Text(
                            text = "До: ${RelativeTime.absolute(it)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                    // The 8dp spacer is added even when expiresAt is null, so the device text then
                    // starts with a leading gap. take(8) shows at most the first 8 characters;
                    // shorter ids are shown whole.
                    e.deviceId?.let { deviceId ->
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "-> ${deviceId.take(8)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Loads the enrollment list into list while busy is true. On success the list is replaced
 * wholesale. On failure the old list is kept and an error snackbar is shown, then busy is cleared
 * in both cases.
 */
internal suspend fun reloadList(
    busy: MutableState<Boolean>,
    app: PrivadorAdminApp,
    list: MutableState<List<AdminEnrollment>>,
    snackbar: SnackbarHostState,
) {
    busy.value = true
    // runCatching turns any exception from the network call into the failure branch instead of
    // letting it escape into the caller's coroutine.
    runCatching { app.api.listEnrollments() }
        .onSuccess { list.value = it }
        .onFailure { snackbar.showSnackbar(it.message?.take(140) ?: "Ошибка") }
    // Runs only after the success write or after the snackbar call returns, so the refresh
    // indicator outlasts a failure's snackbar.
    busy.value = false
}
