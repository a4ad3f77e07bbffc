package com.dalrerex.scheduleapp.domain.summary

/** One overtime breakdown part: its label and its accumulated hours. */
data class OvertimeDisplay(val label: String, val hours: Double)
