/*
 * Names the two modes the salary calculator can be in.
 */
package com.dalrerex.scheduleapp.ui.salary

enum class SalaryCalculatorMode {
    MAIN,
    SECONDARY
}
