package com.dalrerex.scheduleapp.data.toolbox

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Sign-in/PIN credential store backed by SharedPreferences. The PIN is encrypted with
 * a key held in the Android Keystore (AES/GCM).
 */
class KeystoreToolboxCredentialsStore(context: Context) : ToolboxCredentialsStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): ToolboxCredentials? {
        val mechanicId = prefs.getString(KEY_MECHANIC_ID, null) ?: return null
        val encryptedPin = prefs.getString(KEY_PIN, null) ?: return null
        // A PIN that fails to decrypt, for instance under a regenerated key, makes the whole read
        // return null.
        val pin = runCatching { decrypt(encryptedPin) }.getOrNull() ?: return null
        return ToolboxCredentials(mechanicId, pin)
    }

    override fun save(credentials: ToolboxCredentials) {
        // Both values go in one edit, so they are applied together.
        prefs.edit()
            .putString(KEY_MECHANIC_ID, credentials.mechanicId)
            .putString(KEY_PIN, encrypt(credentials.pin))
            .apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    private fun encrypt(plaintext: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates a fresh one for each encryption; it is stored
        // next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val ciphertext = Base64.encodeToString(
            cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP,
        )
        // Stored as "iv:ciphertext". NO_WRAP Base64 never contains a colon, so decrypt gets
        // exactly two parts.
        return "$iv$SEPARATOR$ciphertext"
    }

    private fun decrypt(stored: String): String {
        val parts = stored.split(SEPARATOR)
        require(parts.size == 2) { "Malformed encrypted PIN" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The tag length must match the 128-bit tag produced when encrypting.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_BITS, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // If the alias is absent, a new key is generated, and anything stored under an earlier key
        // then fails to decrypt.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PREFS_NAME = "scheduleapp_toolbox_credentials"
        const val KEY_MECHANIC_ID = "mechanic_id"
        const val KEY_PIN = "pin"
        const val KEY_ALIAS = "scheduleapp_toolbox_pin_key"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val SEPARATOR = ":"
    }
}
