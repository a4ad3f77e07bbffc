/*
 * Declares reading, saving and clearing of toolbox credentials. read may return null, so callers
 * must handle a missing value. save lists checked keystore, cipher and I/O exceptions.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface ToolboxCredentialsStore {
    fun read(): ToolboxCredentials?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun save(credentials: ToolboxCredentials)

    /**
     * Has no return value and no declared exceptions.
     */
    fun clear()
}
