package com.dalrerex.scheduleapp.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrerex.scheduleapp.domain.revision.ApprovedDayCell
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.DayClassification
import com.dalrerex.scheduleapp.domain.summary.chunkIntoCalendarWeeks
import com.dalrerex.scheduleapp.domain.summary.classifyDay
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Fill of a day whose value resolves to working hours (month grid and widgets). */
val WORKING_DAY_TONE = Color(0xFF2E7D32)

/** Fill of a day that is off, blank or unscheduled (month grid and widgets). */
val NOT_WORKING_DAY_TONE = Color(0xFF546E7A)

/** Public-holiday marker drawn on a working day's fill. */
val HOLIDAY_MARKER_WORKING_TONE = Color(0xFFFF8A80)

/** Public-holiday marker drawn on an off day's fill. */
val HOLIDAY_MARKER_OFF_TONE = Color(0xFFE1BEE7)

/** Fill of a day whose code resolves to nothing yet (see Rules). */
private val UNDEFINED_DAY_TONE = Color(0xFFB26A00)

private val DAY_TEXT_TONE = Color(0xFFF5F5F5)

/** Test tag of the cell for [date]. */
internal fun monthGridDayTag(date: LocalDate): String = "month_grid_day_$date"

/**
 * One month as week rows (Monday first), each cell coloured by [classifyDay] of its accepted
 * value. Public holidays carry a "$$" marker; edited days and the selected day get a border.
 */
@Composable
fun MonthGrid(
    days: List<ApprovedDayCell>,
    rulesDictionary: RulesDictionary,
    modifier: Modifier = Modifier,
    onDayTapped: (LocalDate) -> Unit = {},
    holidayDates: Set<LocalDate> = emptySet(),
    editedDates: Set<LocalDate> = emptySet(),
    selectedDate: LocalDate? = null,
) {
    val weeks = chunkIntoCalendarWeeks(days.sortedBy { it.date }, dateOf = { it.date })
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            DayOfWeek.entries.forEach { dow ->
                Text(
                    text = dow.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        weeks.forEach { week ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                week.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(0.8f)) {
                        if (cell != null) {
                            DayCell(
                                cell = cell,
                                classification = classifyDay(cell.acceptedValue, rulesDictionary),
                                isHoliday = cell.date in holidayDates,
                                isEdited = cell.date in editedDates,
                                isSelected = cell.date == selectedDate,
                                onClick = { onDayTapped(cell.date) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    cell: ApprovedDayCell,
    classification: DayClassification,
    isHoliday: Boolean,
    isEdited: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val fill = when (classification) {
        DayClassification.Working -> WORKING_DAY_TONE
        DayClassification.Off -> NOT_WORKING_DAY_TONE
        DayClassification.Undefined -> UNDEFINED_DAY_TONE
    }
    val shape = RoundedCornerShape(4.dp)
    var cellModifier = Modifier
        .testTag(monthGridDayTag(cell.date))
        .fillMaxSize()
        .background(fill, shape)
    if (isSelected || isEdited) {
        cellModifier = cellModifier.border(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            shape = shape,
        )
    }
    Column(
        modifier = cellModifier.clickable(onClick = onClick).padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = cell.dayOfMonth.toString(), fontSize = 10.sp, color = DAY_TEXT_TONE)
            if (isHoliday) {
                Text(
                    text = "\$\$",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (classification == DayClassification.Working) {
                        HOLIDAY_MARKER_WORKING_TONE
                    } else {
                        HOLIDAY_MARKER_OFF_TONE
                    },
                    modifier = Modifier.padding(start = 2.dp),
                )
            }
        }
        Text(
            text = cell.acceptedValue,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = DAY_TEXT_TONE,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
    }
}
