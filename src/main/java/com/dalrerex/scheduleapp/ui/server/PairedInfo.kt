package com.dalrerex.scheduleapp.ui.server

/** Connection info of a paired server. */
data class PairedInfo(
    val baseUrlOrigin: String,
    val deviceLabel: String,
    val deviceId: String,
)
