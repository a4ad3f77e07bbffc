/*
 * Turns manually entered monthly values for one employee into a prepared schedule block and a
 * matching review overlay. buildSchedule expands the period into every calendar day and wraps each
 * typed value as a day cell. It fills recognition geometry with a zero rectangle and a fixed grid
 * id, and tallies the distinct values. buildOverlay takes that block and marks each day cell and
 * the norm as confirmed, with original and accepted values equal. resolveManualEmployeeId reuses
 * an existing identity's id or creates a fresh one.
 */
package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

/**
 * Builds a [PreparedScheduleBlockDto] plus aligned review overlay from manual UI input.
 */
object ManualScheduleBuilder {

    /**
     * dayValues needs a key for every day of the period's month; dates outside it are ignored.
     */
    data class Input(
        val period: String,
        val employeeId: String,
        val employeeDisplayName: String,
        val normRawValue: String,
        val dayValues: Map<LocalDate, String>,
    )

    fun buildSchedule(input: Input): PreparedScheduleBlockDto {
        /**
         * period must be in ISO year-month form, or parsing throws.
         */
        val month = YearMonth.parse(input.period)
        val daysInMonth = month.lengthOfMonth()
        /**
         * Dates run from the first to the last day of the month, so a leap-year February yields 29
         * cells.
         */
        val dates = (1..daysInMonth).map { month.atDay(it) }
        val dayCells = dates.map { date ->
            val value = input.dayValues.getValue(date)
            // A value of only whitespace is marked BLANK but keeps its raw text unchanged.
            PreparedDayCellDto(
                date = date.toString(),
                state = if (value.isBlank()) "BLANK" else "VALUE",
                raw_text = value,
                recognition_rect = SENTINEL_RECT,
            )
        }
        val employee = PreparedEmployeeDto(
            employee_id = input.employeeId,
            display_name_raw = input.employeeDisplayName,
            page_index = 0,
            grid_id = SENTINEL_GRID_ID,
            row_recognition_rect = SENTINEL_RECT,
            day_cells = dayCells,
        )
        // Distinct cell values, most frequent first, ties broken alphabetically.
        val vocabulary = dayCells
            .groupingBy { it.raw_text }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { (rawText, occurrences) ->
                PreparedVocabularyEntryDto(raw_text = rawText, occurrence_count = occurrences)
            }
        /**
         * Vocabulary example: 20 cells of "8" plus 5 of "O" and 5 of "B" give "8" (20), then "B"
         * (5), then "O" (5).
         */
        return PreparedScheduleBlockDto(
            period = input.period,
            source_month_text = formatPeriodLabel(input.period),
            employees = listOf(employee),
            page_grids = listOf(
                PreparedPageGridDto(
                    grid_id = SENTINEL_GRID_ID,
                    page_index = 0,
                    header_recognition_rect = SENTINEL_RECT,
                ),
            ),
            observed_value_vocabulary = vocabulary,
            norm = PreparedSourceFieldDto(
                state = if (input.normRawValue.isBlank()) "BLANK" else "VALUE",
                raw_text = input.normRawValue,
            ),
            updated = null,
        )
    }

    fun buildOverlay(
        revisionId: String,
        jsonSha256: String,
        schedule: PreparedScheduleBlockDto,
    ): EmployeeReviewOverlay {
        // single() throws unless the block holds exactly one employee, which holds for
        // buildSchedule output.
        val employee = schedule.employees.single()
        // A missing norm is recorded as an empty string in both original and accepted values.
        val normValue = schedule.norm?.raw_text ?: ""
        // Resolutions are keyed by the cell's date string; if a date repeats, the later cell wins.
        val dayCells = employee.day_cells.associate { dayCell ->
            dayCell.date to DayCellResolution(
                date = dayCell.date,
                originalValue = dayCell.raw_text,
                acceptedValue = dayCell.raw_text,
                provenance = DayCellProvenance.PREPARED_CONFIRMED,
            )
        }
        return EmployeeReviewOverlay(
            revisionId = revisionId,
            pdfSha256 = null,
            jsonSha256 = jsonSha256,
            employeeId = employee.employee_id,
            resolutions = dayCells,
            normResolution = NormResolution(
                originalValue = normValue,
                acceptedValue = normValue,
                provenance = DayCellProvenance.PREPARED_CONFIRMED,
            ),
        )
    }

    /**
     * The zero rectangle fills every recognition rect.
     */
    private val SENTINEL_RECT = PreparedRectDto(0f, 0f, 0f, 0f)
    /**
     * The same id is set on the employee and its page grid, which ties the two together.
     */
    private const val SENTINEL_GRID_ID = "manual"
}

/**
 * Resolves the employee_id to record in a manual employee block.
 *
 * Returns [EmployeeIdentity.employeeId] of [existingIdentity] when present; otherwise mints a
 * fresh `"manual-employee-<uuid>"`.
 */
fun resolveManualEmployeeId(existingIdentity: EmployeeIdentity?): String =
    existingIdentity?.employeeId ?: "manual-employee-${UUID.randomUUID()}"
