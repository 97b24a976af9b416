/*
 * Application object that owns one token store and one lazily built API client. The client gets
 * its base URL and token through lambdas, so a new login or API URL is picked up without
 * rebuilding it. The token store is set in onCreate, so those lambdas must not run before that.
 */
package ru.privador.admin

import android.app.Application
import ru.privador.admin.auth.AdminTokenStore
import ru.privador.admin.net.AdminApi

class PrivadorAdminApp : Application() {
    lateinit var tokenStore: AdminTokenStore
        private set

    /** Глобальный API-клиент: читает актуальный токен при каждом запросе. */
    val api: AdminApi by lazy {
        AdminApi(
            baseUrlProvider = { tokenStore.apiBaseUrl ?: DEFAULT_API_URL },
            tokenProvider = { tokenStore.sessionJwt },
        )
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        tokenStore = AdminTokenStore(this)
    }

    override fun onTerminate() {
        runCatching { api.close() }
        super.onTerminate()
    }

    companion object {
        @Volatile
        lateinit var instance: PrivadorAdminApp
            private set
        /** Прод-контур API. */
        const val DEFAULT_API_URL = "https://api.device-admin.example"
    }
}
