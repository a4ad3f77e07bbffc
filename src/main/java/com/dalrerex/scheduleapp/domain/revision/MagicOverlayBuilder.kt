package com.dalrerex.scheduleapp.domain.revision

/**
 * Builds a per-employee review/edit overlay from the prepared employee record. The overlay is
 * seeded exclusively from prepared-record fields (PREPARED_CONFIRMED) and does not mutate the
 * prepared state.
 */
object MagicOverlayBuilder {

    /**
     * A parse failure from parseEmployeeDayCells is returned unchanged. Cells sharing a date
     * collapse to the last one, because entries are keyed by the date string.
     */
    fun build(
        revisionId: String,
        pdfSha256: String,
        jsonSha256: String,
        employee: PreparedEmployeeDto,
        norm: PreparedSourceFieldDto?,
    ): Result<EmployeeReviewOverlay> = parseEmployeeDayCells(employee).map { cells ->
        val editedDays = cells.associate { cell ->
            cell.date.toString() to DayCellResolution(
                cell.date.toString(), cell.rawText, cell.rawText, DayCellProvenance.PREPARED_CONFIRMED,
            )
        }
        // A null norm produces empty text in both slots instead of a failure.
        EmployeeReviewOverlay(
            revisionId = revisionId,
            pdfSha256 = pdfSha256,
            jsonSha256 = jsonSha256,
            employeeId = employee.employee_id,
            resolutions = editedDays,
            normResolution = NormResolution(norm?.raw_text ?: "", norm?.raw_text ?: "", DayCellProvenance.PREPARED_CONFIRMED),
        )
    }
}
