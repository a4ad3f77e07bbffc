/*
 * Renders a home-screen calendar of the days in the active schedules. WidgetDataSource supplies
 * the effective days, holidays and rules, rosterCalendarRows expands each covered month into all
 * its days stacked in week rows, and RosterCalendarContent draws those rows as per-month Column
 * blocks of RosterDayCell tiles. All three reads are cached per refreshTrigger value, so a bump
 * makes a running composition load them again. In each cell the tile colour shows working or not,
 * the day number's colour marks public holidays, and the bottom line shows the day's value.
 */
package com.dalrerex.scheduleapp.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.StackedMonthRow
import com.dalrerex.scheduleapp.domain.summary.isWorkingCode
import com.dalrerex.scheduleapp.domain.summary.stackMonthsIntoRows
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppDestination
import com.dalrerex.scheduleapp.ui.summary.HOLIDAY_MARKER_OFF_TONE
import com.dalrerex.scheduleapp.ui.summary.HOLIDAY_MARKER_WORKING_TONE
import com.dalrerex.scheduleapp.ui.summary.NOT_WORKING_DAY_TONE
import com.dalrerex.scheduleapp.ui.summary.WORKING_DAY_TONE
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Filled cells and blank spacers share this height, so every week row is equally tall.
 */
private val ROSTER_CELL_HEIGHT = 26.dp
/**
 * This colour is fixed rather than themed, so the text keeps the same colour on the fixed day
 * tones in every theme.
 */
private val ROSTER_CELL_TEXT_COLOR = ColorProvider(Color(0xFFE6E1E5))

/** One calendar cell: a date of an active roster month and its effective value, if any. */
internal data class RosterDay(val date: LocalDate, val value: EffectiveDayValue?)

/**
 * Home-screen calendar of the active roster: every month the active schedules cover, laid out
 * in week rows with the Schedule tab's working / not-working tones. Tapping opens the Schedule tab.
 */
class RosterCalendarWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // provideContent keeps the composition alive, which lets the collected refreshTrigger
        // recompose it later.
        provideContent {
            GlanceTheme {
                RosterCalendarContent(context)
            }
        }
    }
}

/**
 * Each month that holds a stored day becomes a full month of [RosterDay]s, stacked into week rows
 * (with month headings once more than one month is present).
 */
internal fun rosterCalendarRows(
    effectiveDays: Map<String, EffectiveDayValue>,
    labelFor: (LocalDate) -> String,
) = run {
    // Keys are parsed as ISO dates, and a key that fails to parse is dropped by runCatching
    // instead of breaking the widget. Several days in one month collapse to a single YearMonth
    // through distinct, and sorted puts the months in calendar order.
    val months = effectiveDays.keys
        .mapNotNull { key -> runCatching { YearMonth.from(LocalDate.parse(key)) }.getOrNull() }
        .distinct()
        .sorted()
    // A month with a single stored day still yields every day, so a 30-day month gives 30
    // RosterDays and the unstored ones carry a null value.
    val monthsOfDays = months.map { month ->
        (1..month.lengthOfMonth()).map { day ->
            val date = month.atDay(day)
            // The lookup uses LocalDate.toString, which is the yyyy-MM-dd form, so it only matches
            // keys written that way.
            RosterDay(date, effectiveDays[date.toString()])
        }
    }
    // Week rows can hold null slots, and RosterDayCell draws those as blank spacers.
    stackMonthsIntoRows(monthsOfDays, dateOf = { it.date }, labelFor = labelFor)
}

@Composable
fun RosterCalendarContent(context: Context) {
    // Each new tick recomposes this function, and the remember keys below then throw away the
    // cached reads.
    val tick by WidgetDataSource.refreshTrigger.collectAsState()
    // Keying remember on tick keeps the file reads out of ordinary recompositions and repeats them
    // only after a bump.
    val effectiveDays = remember(tick) { WidgetDataSource.combinedEffectiveDays(context) }
    val publicHolidays = remember(tick) { WidgetDataSource.publicHolidayDates(context) }
    val rulesDict = remember(tick) { WidgetDataSource.rulesDictionary(context) }
    // The formatter uses the first configured locale, and LLLL gives the standalone month name.
    val monthFormatter = DateTimeFormatter.ofPattern("LLLL yyyy", context.resources.configuration.locales[0])
    // remember compares its keys with equals, so a refresh that reads identical days reuses the
    // existing rows.
    val rows = remember(effectiveDays) { rosterCalendarRows(effectiveDays) { it.format(monthFormatter) } }

    // The click is on the outer Column, so a tap anywhere on the widget opens MainActivity with
    // the Schedule route extra.
    val openScheduleAction = actionStartActivity(
        Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, ScheduleAppDestination.Schedule.route)
        },
    )

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground)
            .appWidgetBackground()
            .padding(6.dp)
            .clickable(openScheduleAction),
    ) {
        // firstDay is the first non-null cell of the first week row, and when it is null the
        // empty-roster text is shown in place of a month name.
        val firstDay = rows.filterIsInstance<StackedMonthRow.WeekRow<*>>().firstOrNull()
            ?.week?.firstNotNullOfOrNull { it as? RosterDay }
        when {
            // rows.first() runs only when firstDay is non-null, which needs at least one row, so
            // it cannot fail on an empty list. When a heading row comes first, neither branch
            // runs, because the blocks below draw the headings.
            firstDay == null -> RosterLabel(context.getString(R.string.widget_roster_empty))
            // A single month comes without a heading row, so its name is shown on top.
            rows.first() !is StackedMonthRow.MonthHeading -> RosterLabel(firstDay.date.format(monthFormatter))
        }
        // Glance draws at most ten children per Column, so each month gets its own block.
        monthBlocks(rows).forEach { block ->
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                block.forEach { row ->
                    when (row) {
                        is StackedMonthRow.MonthHeading -> RosterLabel(row.label)
                        is StackedMonthRow.WeekRow -> Row(modifier = GlanceModifier.fillMaxWidth()) {
                            // The cast matches the RosterDay elements that rosterCalendarRows
                            // stacked, and null slots stay null for the spacer branch.
                            row.week.forEach { day -> RosterDayCell(day as RosterDay?, publicHolidays, rulesDict) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits rows into lists that each start at a MonthHeading, and any rows before the first heading
 * form one block of their own. For example, [Heading A, w1, w2, Heading B, w3] gives [[A, w1, w2],
 * [B, w3]], [w1, w2] gives [[w1, w2]], and an empty input gives no blocks.
 */
private fun <R> monthBlocks(rows: List<R>): List<List<R>> {
    val blocks = mutableListOf<MutableList<R>>()
    rows.forEach { row ->
        if (row is StackedMonthRow.MonthHeading || blocks.isEmpty()) blocks += mutableListOf<R>()
        blocks.last() += row
    }
    return blocks
}

@Composable
private fun RosterLabel(text: String) {
    // maxLines = 1 keeps a long month label on a single line.
    Text(
        text = text,
        style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
        modifier = GlanceModifier.padding(bottom = 2.dp),
    )
}

@Composable
private fun RowScope.RosterDayCell(day: RosterDay?, publicHolidays: Set<LocalDate>, rulesDict: RulesDictionary) {
    // A null slot still takes a weighted share of the width, so the cells after it keep their
    // positions in the row.
    if (day == null) {
        Spacer(GlanceModifier.defaultWeight().height(ROSTER_CELL_HEIGHT))
        return
    }
    val value = day.value?.effectiveValue
    // A day with no entry counts as not working, and otherwise isWorkingCode decides from the
    // rules dictionary.
    val working = value != null && isWorkingCode(value, rulesDict)
    // A day that is not a public holiday uses the normal text colour. On a holiday, the day number
    // takes the working or off marker tone, so a worked holiday gets HOLIDAY_MARKER_WORKING_TONE.
    val dayNumberColor = when {
        day.date !in publicHolidays -> ROSTER_CELL_TEXT_COLOR
        working -> ColorProvider(HOLIDAY_MARKER_WORKING_TONE)
        else -> ColorProvider(HOLIDAY_MARKER_OFF_TONE)
    }
    // defaultWeight gives every cell an equal share of the row, and the inner padding leaves a 1
    // dp gap around each rounded tile.
    Box(modifier = GlanceModifier.defaultWeight().height(ROSTER_CELL_HEIGHT).padding(1.dp)) {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .cornerRadius(3.dp)
                .background(if (working) WORKING_DAY_TONE else NOT_WORKING_DAY_TONE),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = day.date.dayOfMonth.toString(),
                style = TextStyle(color = dayNumberColor, fontSize = 7.sp, textAlign = TextAlign.Center),
                maxLines = 1,
            )
            // Same label rule as the next-day widget: blank gives "OFF", no entry gives "—".
            Text(
                text = value?.takeIf { it.isNotBlank() } ?: if (value != null) "OFF" else "—",
                style = TextStyle(
                    color = ROSTER_CELL_TEXT_COLOR,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
        }
    }
}
