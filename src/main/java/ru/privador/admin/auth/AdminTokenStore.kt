/*
 * Keeps the admin session token, user email and chosen API base URL in an encrypted preferences
 * file. Each property reads the file on every get, and setting null deletes the key instead of
 * storing an empty value.
 */
package ru.privador.admin.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Хранилище сессии админа в EncryptedSharedPreferences (ключи — в Android Keystore).
 */
class AdminTokenStore(context: Context) {

    private val prefs: SharedPreferences

    /**
     * The master key and encrypted file are opened in the constructor, so any keystore or file
     * error is thrown when the store is built.
     */
    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Writes go through the edit extension without commit, so they are applied asynchronously, but
     * a later get in the same process already sees the new value.
     */
    var sessionJwt: String?
        get() = prefs.getString(KEY_JWT, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_JWT) else putString(KEY_JWT, value) }

    var userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_EMAIL) else putString(KEY_EMAIL, value) }

    /** Выбранный контур API, по умолчанию прод. */
    var apiBaseUrl: String?
        get() = prefs.getString(KEY_API, null)
        set(value) = prefs.edit { if (value == null) remove(KEY_API) else putString(KEY_API, value) }

    /**
     * This removes every key in the file, so after it apiBaseUrl is null again and the app's
     * default URL applies.
     */
    fun clear() = prefs.edit { clear() }

    companion object {
        /**
         * Renaming the file or any key leaves values saved under the old name unreadable.
         */
        private const val FILE = "privador_admin_secure"
        private const val KEY_JWT = "jwt"
        private const val KEY_EMAIL = "email"
        private const val KEY_API = "api"
    }
}
