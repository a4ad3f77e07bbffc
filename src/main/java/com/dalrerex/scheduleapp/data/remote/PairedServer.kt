package com.dalrerex.scheduleapp.data.remote

/** The server this device is paired with, and the device credential it issued. */
data class PairedServer(
    val baseUrl: ServerBaseUrl,
    val deviceId: String,
    val deviceLabel: String,
    val accessToken: String,
)
