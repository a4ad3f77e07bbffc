package com.dalrerex.scheduleapp.domain.salary

data class MainModeResult(
    val gross: Double,
    val pensionII: Double,
    val unemployment: Double,
    val taxable: Double,
    val incomeTax: Double,
    val net: Double,
    val takeHome: Double,
)
