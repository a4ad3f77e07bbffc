/*
 * Checks the salary functions directly, without UI: the main-mode pay chain; the norm, night,
 * holiday and day-of-rest hours; the secondary-mode weekly reference; and the fallback of the
 * preferences store. cells() builds day cells for one month. The hour functions read their codes
 * through the seeded rules dictionary, so the expected values hold only for that dictionary's code
 * hours.
 */
package com.dalrerex.scheduleapp.salary

import com.dalrerex.scheduleapp.data.salary.FileSalaryPreferencesStore
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.revision.DayCellProvenance
import com.dalrerex.scheduleapp.domain.rules.SeedRulesDictionary
import com.dalrerex.scheduleapp.domain.salary.MainModeInputs
import com.dalrerex.scheduleapp.domain.salary.SalaryPreferences
import com.dalrerex.scheduleapp.domain.salary.computeDayOfRestHours
import com.dalrerex.scheduleapp.domain.salary.computeHolidayHours
import com.dalrerex.scheduleapp.domain.salary.computeMainModeResult
import com.dalrerex.scheduleapp.domain.salary.computeNightHours
import com.dalrerex.scheduleapp.domain.salary.computeNormHours
import com.dalrerex.scheduleapp.domain.salary.computeSecondaryModeReferenceHours
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test

class SalaryDomainTest {

    private val may = YearMonth.of(2025, 5)
    /**
     * The same seeded dictionary the app builds; the night, holiday and weekly hours below match
     * its code definitions.
     */
    private val dictionary = SeedRulesDictionary.build()

    private fun cells(values: Map<Int, String>) = values.map { (day, value) ->
        val date = may.atDay(day)
        // Each cell carries its date, day number and weekday name and is marked
        // PREPARED_CONFIRMED; days not in the map get no cell at all.
        ApprovedDayCell(date, day, date.dayOfWeek.name, value, DayCellProvenance.PREPARED_CONFIRMED)
    }

    /**
     * Hours and multipliers are fixed, and only the rate and withdrawals vary between tests. As
     * the gross trace shows, a multiplier adds only its part above 1: 1.5 pays 0.5 of the rate on
     * top of the hours already counted as worked.
     */
    private fun inputs(hourlyRate: Double, withdrawals: Double) = MainModeInputs(
        workedHours = 160.0,
        overtimeHours = 10.0,
        holidayHours = 8.0,
        nightHours = 16.0,
        hourlyRate = hourlyRate,
        overtimeMultiplier = 1.5,
        holidayMultiplier = 2.0,
        nightMultiplier = 1.5,
        bonuses = 100.0,
        withdrawals = withdrawals,
        pensionRatePercent = 2,
        taxFreeMinimum = 700.0,
        incomeTaxRate = 0.22,
        unemploymentInsuranceRate = 0.016,
    )

    @Test
    fun grossAddsPremiumsAndDeductionsComeBeforeTaxAndWithdrawalsAfter() {
        val result = computeMainModeResult(inputs(hourlyRate = 10.0, withdrawals = 50.0))
        // 1600 + 10*10*0.5 + 8*10*1.0 + 16*10*0.5 + 100
        assertEquals(1910.0, result.grossPay, 1e-9)
        assertEquals(38.2, result.pensionContribution, 1e-9) // 2 % as a whole percent
        // 1.6 % of the 1910 gross.
        assertEquals(30.56, result.unemploymentContribution, 1e-9)
        // 1910 - 38.2 - 30.56 - 700 = 1141.24, so both contributions come off before the tax-free
        // minimum.
        assertEquals(1141.24, result.approxTaxableAboveMinimum, 1e-9)
        // 22 % of 1141.24.
        assertEquals(251.0728, result.estimatedIncomeTax, 1e-9)
        // 1910 less pension, unemployment and tax: 1910 - 38.2 - 30.56 - 251.0728.
        assertEquals(1590.1672, result.estimatedMonthlyTakeHome, 1e-9)
        // The 50 in withdrawals comes off only after tax.
        assertEquals(1540.1672, result.estimatedFinalNet, 1e-9)
    }

    @Test
    fun incomeBelowTheTaxFreeMinimumPaysNoTax() {
        // At a rate of 1 the gross is 160 + 5 + 8 + 8 + 100 = 281, under the 700 minimum, and
        // taxable income stays at zero rather than going negative.
        val result = computeMainModeResult(inputs(hourlyRate = 1.0, withdrawals = 0.0))
        assertEquals(0.0, result.approxTaxableAboveMinimum, 0.0)
        assertEquals(0.0, result.estimatedIncomeTax, 0.0)
    }

    @Test
    fun normCountsWeekdaysLessHolidaysAndAbsenceCodes() {
        // May 2025: 22 weekdays, May 1 a holiday; "ill" and "V" reduce the norm, "VAC" does not.
        val days = cells(mapOf(5 to "ill", 6 to "V", 7 to "VAC"))
        // 22 weekdays less holiday day 1 leaves 21; the ill and V days, both weekdays, remove two
        // more, so 19 * 8 = 152.
        assertEquals(152.0, computeNormHours(may, setOf(LocalDate.of(2025, 5, 1)), days), 0.0)
        // Upper-case ILL counts as an absence just as lower-case ill does, and the expected norm
        // is zero even though the weekdays after day 23 carry no code.
        assertEquals(0.0, computeNormHours(may, emptySet(), cells((1..23).associateWith { "ILL" })), 0.0)
    }

    @Test
    fun nightHolidayAndDayOfRestHoursComeFromTheirCodes() {
        val days = cells(mapOf(1 to "N", 2 to "D", 3 to "TTP", 4 to "TTP*N", 5 to "8"))
        // 23.5 is the N (11.5 h) and D (12 h) that fall on these two holiday dates, so TTP days
        // add nothing to holiday hours. Night is N plus TTP*N, 11.5 + 11.5, and day of rest is TTP
        // plus TTP*N, 10 + 11.5.
        val holidays = setOf(LocalDate.of(2025, 5, 1), LocalDate.of(2025, 5, 2))
        assertEquals(23.0, computeNightHours(days, dictionary), 0.0)
        assertEquals(23.5, computeHolidayHours(days, dictionary, holidays), 0.0)
        assertEquals(21.5, computeDayOfRestHours(days, dictionary), 0.0)
    }

    @Test
    fun secondaryReferenceAveragesTheFullWeeksOnly() {
        // Full weeks of May 2025: 5-11, 12-18, 19-25. Days 1-4 and 26-31 are outside them.
        val days = cells(mapOf(1 to "D", 5 to "D", 6 to "D", 12 to "8", 20 to "N", 26 to "D"))
        // The week totals are D+D = 24 in the first full week, 8 in the second and N = 11.5 in the
        // third. The D on days 1 and 26 lies outside them and is ignored, giving 43.5 / 3 = 14.5.
        val reference = computeSecondaryModeReferenceHours(may, days, dictionary)
        assertEquals((24.0 + 8.0 + 11.5) / 3, reference.averageWeekHours, 1e-9)
        assertEquals(reference.averageWeekHours / 7, reference.averageDayHours, 1e-9)
        // This month has three full weeks, so the partial-week fallback is not taken.
        assertEquals(false, reference.isPartialWeekFallback)
    }

    @Test
    fun unreadablePreferencesFileFallsBackToDefaults() {
        // A malformed file makes get() return the default SalaryPreferences instead of throwing.
        val file = File(Files.createTempDirectory("salary").toFile(), "salary_preferences.json")
        file.writeText("{not json")
        assertEquals(SalaryPreferences(), FileSalaryPreferencesStore(file).get())
    }
}
