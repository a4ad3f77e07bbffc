package com.dalrerex.scheduleapp.ui.mypdfs

/**
 * A message for the My PDFs screen. The screen maps `key` to localized text; the optional
 * fields carry the values that text may need.
 */
data class MyPdfsMessage(
    val key: MyPdfsMessageKey,
    val retryAfterSeconds: Int? = null,
    val newerActivePeriod: String? = null,
    val activePeriod: String? = null,
    val candidatePeriod: String? = null,
)
