/*
 * Keeps a mechanic ID in plain text and its PIN, encrypted by the cipher, in one private
 * preferences file. read returns credentials only when both entries exist and the PIN decrypts. A
 * partial or undecryptable entry reads the same as no credentials.
 */
package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import android.content.SharedPreferences
import com.dalrerex.scheduleapp.data.KeystoreStringCipher
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials

/**
 * Sign-in/PIN credential store backed by SharedPreferences. The PIN is encrypted with
 * a key held in the Android Keystore (AES/GCM).
 */
class KeystoreToolboxCredentialsStore(context: Context) : ToolboxCredentialsStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cipher = KeystoreStringCipher(KEY_ALIAS)

    override fun read(): ToolboxCredentials? {
        val mechanicId = prefs.getString(KEY_MECHANIC_ID, null) ?: return null
        val encryptedPin = prefs.getString(KEY_PIN, null) ?: return null
        // Any exception thrown by decrypt is caught and turned into null, just like a missing
        // entry.
        val pin = runCatching { cipher.decrypt(encryptedPin) }.getOrNull() ?: return null
        return ToolboxCredentials(mechanicId, pin)
    }

    override fun save(credentials: ToolboxCredentials) {
        // Both keys are written in one edit. apply updates the in-memory preferences at once, so a
        // read right after save sees the new pair before the disk write finishes.
        prefs.edit()
            .putString(KEY_MECHANIC_ID, credentials.mechanicId)
            .putString(KEY_PIN, cipher.encrypt(credentials.pin))
            .apply()
    }

    override fun clear() {
        // This removes every key in this preferences file, not just the two this class writes.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "scheduleapp_toolbox_credentials"
        const val KEY_MECHANIC_ID = "mechanic_id"
        const val KEY_PIN = "pin"
        const val KEY_ALIAS = "scheduleapp_toolbox_pin_key"
    }
}
