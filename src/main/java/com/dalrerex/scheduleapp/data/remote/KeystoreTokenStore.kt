package com.dalrerex.scheduleapp.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.dalrerex.scheduleapp.data.KeystoreStringCipher

/**
 * Paired-server store backed by SharedPreferences. The access token is encrypted with a key held
 * in the Android Keystore (AES/GCM).
 */
class KeystoreTokenStore(context: Context) : TokenStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cipher = KeystoreStringCipher(KEY_ALIAS)

    override fun read(): PairedServer? {
        val baseUrl = ServerBaseUrl.parse(prefs.getString(KEY_BASE_URL, null)) ?: return null
        val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: return null
        val deviceLabel = prefs.getString(KEY_DEVICE_LABEL, null) ?: return null
        val encryptedToken = prefs.getString(KEY_TOKEN, null) ?: return null
        // A token that fails to decrypt, for instance under a regenerated key, reads as unpaired.
        val token = runCatching { cipher.decrypt(encryptedToken) }.getOrNull() ?: return null
        return PairedServer(baseUrl, deviceId, deviceLabel, token)
    }

    override fun save(server: PairedServer) {
        prefs.edit()
            .putString(KEY_BASE_URL, server.baseUrl.origin)
            .putString(KEY_DEVICE_ID, server.deviceId)
            .putString(KEY_DEVICE_LABEL, server.deviceLabel)
            .putString(KEY_TOKEN, cipher.encrypt(server.accessToken))
            .apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "scheduleapp_paired_server"
        const val KEY_BASE_URL = "base_url"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_LABEL = "device_label"
        const val KEY_TOKEN = "access_token"
        const val KEY_ALIAS = "scheduleapp_server_token_key"
    }
}
