package com.dalrerex.scheduleapp.data.remote

/**
 * Stores the currently paired server, read synchronously.
 */
interface TokenStore {
    /**
     * Null means no server is currently paired.
     */
    fun read(): PairedServer?
    fun save(server: PairedServer)
    fun clear()
}
