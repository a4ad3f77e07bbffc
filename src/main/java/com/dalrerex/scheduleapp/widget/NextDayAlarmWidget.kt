/*
 * Draws a Glance home-screen widget that shows the tracked shift day and its toolbox status,
 * today's and the next day's roster value, and whether the next day's alarm is armed.
 * NextDayAlarmContent reads all its data from WidgetDataSource, keyed on that source's refresh
 * tick, and parses the tracked and next date strings. It then builds three activity-launch actions
 * that differ only in route, and picks one of three layouts from the exact widget size. The
 * layouts share leaf composables: ValueCell and DayBox for a day, AlarmIndicator, AlarmPill and
 * ArmedStateDot for the armed state, and ToolboxStatusGlyph for the toolbox status.
 */
package com.dalrerex.scheduleapp.widget

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dalrerex.scheduleapp.MainActivity
import com.dalrerex.scheduleapp.R
import com.dalrerex.scheduleapp.domain.alarms.ScheduledAlarm
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.summary.isWorkingCode
import com.dalrerex.scheduleapp.domain.toolbox.ShiftPhase
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxDayStatus
import com.dalrerex.scheduleapp.domain.toolbox.toolboxDayStatusForTrackedRow
import com.dalrerex.scheduleapp.ui.common.ToolboxStatusColors
import com.dalrerex.scheduleapp.ui.navigation.ScheduleAppDestination
import com.dalrerex.scheduleapp.ui.summary.HOLIDAY_MARKER_OFF_TONE
import com.dalrerex.scheduleapp.ui.summary.HOLIDAY_MARKER_WORKING_TONE
import com.dalrerex.scheduleapp.ui.summary.NOT_WORKING_DAY_TONE
import com.dalrerex.scheduleapp.ui.summary.WORKING_DAY_TONE
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built from a single boolean in NextDayAlarmContent. It chooses the pill and dot colour, and
 * AlarmIndicator shows a time only in ARMED.
 */
private enum class NextAlarmState {
    ARMED,
    NOT_ARMED,
}

// Minimum size that still shows the full primary layout. Anything smaller
// falls back to another threshold-gated mode below.
private val PRIMARY_LAYOUT_MIN_SIZE = DpSize(width = 300.dp, height = 60.dp)

// Column threshold - alarm bell and armed-state dot above the next-day value
// above the toolbox status.
private val FALLBACK_LAYOUT_MIN_SIZE = DpSize(width = 56.dp, height = 100.dp)

/**
 * Applied only to the ValueCell tile; the compact tile fills the widget without rounding.
 */
private val CELL_CORNER_RADIUS = 6.dp

// Cell text colour on the working / not-working day tones.
private val CELL_TEXT_COLOR = ColorProvider(Color(0xFFE6E1E5))

// Frame/day-name label text colour.
private val FRAME_TEXT_COLOR = ColorProvider(Color(0xFFF3F0F4))

/**
 * Used for labels, icons and dividers whenever the night-mode bits are not UI_MODE_NIGHT_YES,
 * which includes the undefined case.
 */
private val LIGHT_THEME_ICON_COLOR = ColorProvider(Color.White)
/**
 * Shared by the fallback bell when there is no alarm, the fallback toolbox icon and the inactive
 * toolbox glyph.
 */
private val ICON_MUTED_COLOR = Color(0xFF6B6870)

// Armed / not-armed colours for the alarm pill and the state dot.
private val PILL_GREEN = Color(0xFF4C9A5B)
private val PILL_RED = Color(0xFFC0453F)

/**
 * 24-hour hours and minutes, so an alarm at half past six in the evening shows as 18:30; used only
 * by AlarmIndicator.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Next-day home-screen widget. [SizeMode.Exact] hands [NextDayAlarmContent] the real widget size
 * through LocalSize, which picks the primary, fallback or compact layout.
 */
class NextDayAlarmWidget : GlanceAppWidget() {
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // GlanceTheme must wrap the content because NextDayAlarmContent reads
            // GlanceTheme.colors for the frame colour and the night-mode icon tint.
            GlanceTheme {
                NextDayAlarmContent(context)
            }
        }
    }
}

/**
 * Every data read is wrapped in remember keyed on the refresh tick, so a new tick reloads
 * everything, while recompositions between ticks, such as a resize, reuse the cached values.
 */
@Composable
@Suppress("CyclomaticComplexMethod", "LongParameterList")
fun NextDayAlarmContent(context: Context) {
    // Subscribes to the shared trigger; each new value recomposes this function and invalidates
    // the tick-keyed remember blocks below.
    val tick by WidgetDataSource.refreshTrigger.collectAsState()

    // The map is keyed by date strings; ValueCell and CompactContent look entries up with
    // LocalDate.toString(), so keys must be in ISO yyyy-MM-dd form to match.
    val effectiveDays = remember(tick) { WidgetDataSource.combinedEffectiveDays(context) }
    val publicHolidays = remember(tick) { WidgetDataSource.publicHolidayDates(context) }
    val rulesDict = remember(tick) { WidgetDataSource.rulesDictionary(context) }
    val alarms = remember(tick) { WidgetDataSource.combinedAlarms(context) }

    val trackedState = remember(tick) { WidgetDataSource.trackedShiftState(context) }
    // runCatching turns a malformed stored date into null instead of throwing during composition.
    // A null date then shows the no-tracked-date text in DayBox and a dash in ValueCell.
    val trackedDate = remember(trackedState) {
        trackedState.tracked?.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }
    val nextDate = remember(trackedState) {
        trackedState.nextDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }
    // Read once per tick, so the today cell moves to the new day only when the next refresh tick
    // arrives, not at midnight by itself.
    val today = remember(tick) { LocalDate.now() }
    // Recomputed only when the tracked state changes. The result feeds ToolboxStatusGlyph in the
    // primary and fallback layouts.
    val trackedStatus = remember(trackedState) { toolboxDayStatusForTrackedRow(trackedState.tracked) }
    // Looks the alarm up with the raw nextDate string, not the parsed LocalDate. The alarm can
    // therefore still be found when parsing failed and the next cell shows no date.
    val nextAlarm = remember(trackedState, alarms) {
        trackedState.nextDate?.let { alarms[it] }
    }
    // Keyed on tick as well, so arming or disarming is read again even when the tracked state
    // stays equal. A missing nextDate always gives false, which shows as NOT_ARMED.
    val nextAlarmArmed = remember(tick, trackedState) {
        val target = trackedState.nextDate
        target != null && WidgetDataSource.isAlarmArmed(context, target)
    }
    // Collapses the boolean into the two-state enum that the pill, the dot and the time text
    // switch on.
    val nextAlarmState = if (nextAlarmArmed) NextAlarmState.ARMED else NextAlarmState.NOT_ARMED

    // With SizeMode.Exact this is the size the widget is actually being drawn at; the layout
    // thresholds below are compared against it.
    val size = LocalSize.current

    // All three actions open MainActivity and differ only in the route stored under
    // WIDGET_TARGET_ROUTE_EXTRA. Only the primary layout uses all three; the smaller layouts use
    // the schedule action for the whole tile.
    val openToolboxAction = actionStartActivity(
        Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, ScheduleAppDestination.Toolbox.route)
        },
    )
    val openAlarmsAction = actionStartActivity(
        Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, ScheduleAppDestination.Alarms.route)
        },
    )
    val openScheduleAction = actionStartActivity(
        Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.WIDGET_TARGET_ROUTE_EXTRA, ScheduleAppDestination.Schedule.route)
        },
    )

    // Translucent widget frame built from the theme's widget background.
    val sourceSurface = GlanceTheme.colors.widgetBackground.getColor(context)
    // Keeps the theme's widget background hue but sets its alpha to WIDGET_FRAME_ALPHA, so a fully
    // opaque background becomes 35 percent opaque.
    val translucentSurface: ColorProvider = ColorProvider(sourceSurface.copy(alpha = WIDGET_FRAME_ALPHA))
    // Masks uiMode down to its night bits. Night gives the theme's onSurface colour; any other
    // value gives white. The result is passed only to the primary layout as labelIconColor.
    val translucentOnSurface: ColorProvider = when (
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    ) {
        Configuration.UI_MODE_NIGHT_YES -> GlanceTheme.colors.onSurface
        else -> LIGHT_THEME_ICON_COLOR
    }

    // appWidgetBackground marks this outermost box as the widget's background surface; the chosen
    // layout is drawn inside it.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(translucentSurface)
            .appWidgetBackground(),
    ) {
        // Branches are tried in order, and both width and height must reach a threshold. For
        // example, 200x120 dp fails the primary width of 300 but passes fallback; 320x50 dp fails
        // primary on height and fallback on height 100, so it drops to compact.
        when {
            size.width >= PRIMARY_LAYOUT_MIN_SIZE.width && size.height >= PRIMARY_LAYOUT_MIN_SIZE.height ->
                PrimaryContent(
                    context = context,
                    effectiveDays = effectiveDays,
                    publicHolidays = publicHolidays,
                    rulesDict = rulesDict,
                    trackedDate = trackedDate,
                    trackedPhase = trackedState.trackedPhase,
                    today = today,
                    nextDate = nextDate,
                    trackedStatus = trackedStatus,
                    alarmState = nextAlarmState,
                    alarm = nextAlarm,
                    openToolboxAction = openToolboxAction,
                    openRosterAction = openScheduleAction,
                    openAlarmsAction = openAlarmsAction,
                    labelIconColor = translucentOnSurface,
                )
            size.width >= FALLBACK_LAYOUT_MIN_SIZE.width && size.height >= FALLBACK_LAYOUT_MIN_SIZE.height ->
                FallbackContent(
                    modifier = GlanceModifier.clickable(openScheduleAction),
                    effectiveDays = effectiveDays,
                    publicHolidays = publicHolidays,
                    rulesDict = rulesDict,
                    nextDate = nextDate,
                    trackedStatus = trackedStatus,
                    alarmState = nextAlarmState,
                    alarm = nextAlarm,
                )
            else ->
                CompactContent(
                    modifier = GlanceModifier.clickable(openScheduleAction),
                    effectiveDays = effectiveDays,
                    publicHolidays = publicHolidays,
                    rulesDict = rulesDict,
                    nextDate = nextDate,
                    alarmState = nextAlarmState,
                )
        }
    }
}

/**
 * Lays out three tappable sections in a row, separated by dividers. Tracked opens the toolbox,
 * today opens the roster and next opens the alarms screen. The tracked section has no value cell,
 * while the other two pair a value tile with a DayBox.
 */
@Composable
@Suppress("LongParameterList")
private fun PrimaryContent(
    context: Context,
    effectiveDays: Map<String, EffectiveDayValue>,
    publicHolidays: Set<LocalDate>,
    rulesDict: RulesDictionary,
    trackedDate: LocalDate?,
    trackedPhase: ShiftPhase?,
    today: LocalDate,
    nextDate: LocalDate?,
    trackedStatus: ToolboxDayStatus,
    alarmState: NextAlarmState,
    alarm: ScheduledAlarm?,
    openToolboxAction: Action,
    openRosterAction: Action,
    openAlarmsAction: Action,
    labelIconColor: ColorProvider,
) {
    Box(
        modifier = GlanceModifier.fillMaxSize().padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fillMaxHeight stretches each section's tap area to the full widget height, so taps
            // above or below the small content still hit the right action.
            Row(
                modifier = GlanceModifier
                    .fillMaxHeight()
                    .clickable(openToolboxAction),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The caption comes from trackedCaption and the date may be null, in which case
                // DayBox shows the no-tracked-date string.
                DayBox(
                    label = trackedCaption(context = context, phase = trackedPhase),
                    date = trackedDate,
                    context = context,
                )
                Spacer(GlanceModifier.width(4.dp))
                ToolboxLabelIcon(size = 15.dp, color = labelIconColor)
                Spacer(GlanceModifier.width(2.dp))
                // With renderNothingWhenInactive set, any status other than the three handled ones
                // draws nothing, so the section ends at the toolbox label icon.
                ToolboxStatusGlyph(status = trackedStatus, size = 16.dp, renderNothingWhenInactive = true)
            }
            PrimaryLayoutDivider(color = labelIconColor)
            Row(
                modifier = GlanceModifier
                    .fillMaxHeight()
                    .clickable(openRosterAction),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses today as read at the last tick, not the tracked date, so it can differ from
                // the tracked cell's day.
                ValueCell(
                    effectiveDays = effectiveDays,
                    publicHolidays = publicHolidays,
                    rulesDict = rulesDict,
                    date = today,
                )
                Spacer(GlanceModifier.width(4.dp))
                DayBox(
                    label = context.getString(R.string.widget_today_label),
                    date = today,
                    context = context,
                )
            }
            PrimaryLayoutDivider(color = labelIconColor)
            Row(
                modifier = GlanceModifier
                    .fillMaxHeight()
                    .clickable(openAlarmsAction),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The alarm column comes first, then the next day's value tile and its DayBox, all
                // under the alarms action.
                AlarmIndicator(alarm = alarm, state = alarmState, iconColor = labelIconColor)
                Spacer(GlanceModifier.width(4.dp))
                ValueCell(
                    effectiveDays = effectiveDays,
                    publicHolidays = publicHolidays,
                    rulesDict = rulesDict,
                    date = nextDate,
                )
                Spacer(GlanceModifier.width(4.dp))
                DayBox(
                    label = context.getString(R.string.widget_next_label),
                    date = nextDate,
                    context = context,
                )
            }
        }
    }
}

// Short vertical line separating the primary-layout cells (tracked / today /
// next).
@Composable
private fun PrimaryLayoutDivider(color: ColorProvider) {
    // The outer padding leaves 8 dp on each side of the line. The inner box has empty content, so
    // only its 1x28 dp background paints.
    Box(modifier = GlanceModifier.padding(horizontal = 8.dp)) {
        Box(
            modifier = GlanceModifier
                .width(1.dp)
                .height(28.dp)
                .background(color),
        ) {}
    }
}

// Caption for the tracked cell, chosen by the shift phase.
private fun trackedCaption(context: Context, phase: ShiftPhase?): String =
    when (phase) {
        // Only the LAST phase gets its own caption; null and every other phase fall through to the
        // current label.
        ShiftPhase.LAST -> context.getString(R.string.widget_last_label)
        else -> context.getString(R.string.widget_current_label)
    }

/**
 * Stacks, in a column, a bell and armed dot, then the next day's value tile, then a toolbox icon
 * and status glyph, all under one click action. The bell tint follows whether an alarm exists and
 * the dot follows the armed state, so a scheduled but unarmed alarm shows an onSurface bell beside
 * a red dot.
 */
@Composable
@Suppress("LongParameterList")
private fun FallbackContent(
    modifier: GlanceModifier,
    effectiveDays: Map<String, EffectiveDayValue>,
    publicHolidays: Set<LocalDate>,
    rulesDict: RulesDictionary,
    nextDate: LocalDate?,
    trackedStatus: ToolboxDayStatus,
    alarmState: NextAlarmState,
    alarm: ScheduledAlarm?,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                provider = ImageProvider(R.drawable.ic_widget_alarm_bell),
                contentDescription = null,
                modifier = GlanceModifier.width(16.dp).height(16.dp),
                colorFilter = ColorFilter.tint(
                    if (alarm != null) {
                        GlanceTheme.colors.onSurface
                    } else {
                        ColorProvider(ICON_MUTED_COLOR)
                    },
                ),
            )
            Spacer(GlanceModifier.width(6.dp))
            ArmedStateDot(state = alarmState)
        }
        Spacer(GlanceModifier.height(6.dp))
        ValueCell(
            effectiveDays = effectiveDays,
            publicHolidays = publicHolidays,
            rulesDict = rulesDict,
            date = nextDate,
        )
        Spacer(GlanceModifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                provider = ImageProvider(R.drawable.ic_widget_toolbox),
                contentDescription = null,
                modifier = GlanceModifier.width(14.dp).height(14.dp),
                colorFilter = ColorFilter.tint(ColorProvider(ICON_MUTED_COLOR)),
            )
            Spacer(GlanceModifier.width(6.dp))
            // renderNothingWhenInactive keeps its default of false here, so an inactive status
            // draws the muted toolbox glyph next to the muted toolbox icon.
            ToolboxStatusGlyph(status = trackedStatus, size = 16.dp)
        }
    }
}

/**
 * Fills the whole widget with the next day's tone and code, overlays an optional holiday badge at
 * the top-left and the armed dot at the top-right, and shows no alarm time.
 */
@Composable
private fun CompactContent(
    modifier: GlanceModifier,
    effectiveDays: Map<String, EffectiveDayValue>,
    publicHolidays: Set<LocalDate>,
    rulesDict: RulesDictionary,
    nextDate: LocalDate?,
    alarmState: NextAlarmState,
) {
    // Same date-string lookup as ValueCell; a null nextDate or a missing map entry both leave
    // value null.
    val value = nextDate?.let { effectiveDays[it.toString()]?.effectiveValue }
    // Only a non-null value that isWorkingCode accepts gets the working tone; a missing value
    // always gets the not-working tone.
    val fill = when {
        value != null && isWorkingCode(value, rulesDict) -> WORKING_DAY_TONE
        else -> NOT_WORKING_DAY_TONE
    }
    // Checked against the parsed LocalDate set, so a null nextDate can never count as a holiday.
    val isPublicHoliday = nextDate != null && nextDate in publicHolidays
    Box(modifier = modifier.fillMaxSize().padding(4.dp)) {
        Box(
            modifier = GlanceModifier.fillMaxSize().background(fill),
            contentAlignment = Alignment.Center,
        ) {
            // A non-blank code shows as is; a present but blank code shows OFF; a missing code
            // shows a dash. For example, null gives a dash and an empty string gives OFF.
            val label = value?.takeIf { it.isNotBlank() } ?: if (value != null) "OFF" else "—"
            Text(
                text = label,
                style = TextStyle(
                    color = CELL_TEXT_COLOR,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
        }
        // Box draws children in order, so this later full-size box paints the badge on top of the
        // tile at its top-left corner.
        if (isPublicHoliday) {
            Box(
                modifier = GlanceModifier.fillMaxSize().padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                HolidayBadge(value = value, rulesDict = rulesDict)
            }
        }
        // Armed-state indicator anchored to the top-right of the compact tile
        // so it remains visible regardless of the centred value content.
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(3.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            ArmedStateDot(state = alarmState)
        }
    }
}

@Composable
private fun DayBox(label: String, date: LocalDate?, context: Context) {
    // Built on each composition from the device's first configured locale, so the abbreviated day
    // and month names follow the user's language.
    val dateFormatter = DateTimeFormatter.ofPattern(
        "EEE d.MMM",
        context.resources.configuration.locales[0],
    )
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            style = TextStyle(
                color = FRAME_TEXT_COLOR,
                fontSize = 10.sp,
            ),
            maxLines = 1,
        )
        // A null date shows the no-tracked-date string; only the tracked and next cells can hit
        // this, because today is never null.
        Text(
            text = date?.let { it.format(dateFormatter) }
                ?: context.getString(R.string.widget_no_tracked_date),
            style = TextStyle(
                color = FRAME_TEXT_COLOR,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Draws a fixed 36x36 dp rounded tile showing a day's code, coloured by whether it is a working
 * day, with a holiday badge overlaid when the date is in publicHolidays.
 */
@Composable
private fun ValueCell(
    effectiveDays: Map<String, EffectiveDayValue>,
    publicHolidays: Set<LocalDate>,
    rulesDict: RulesDictionary,
    date: LocalDate?,
) {
    // The map key is LocalDate.toString(), the ISO form, so a date with no entry leaves value
    // null.
    val value = date?.let { effectiveDays[it.toString()]?.effectiveValue }
    val fill = when {
        value != null && isWorkingCode(value, rulesDict) -> WORKING_DAY_TONE
        else -> NOT_WORKING_DAY_TONE
    }
    val isPublicHoliday = date != null && date in publicHolidays
    // The fixed-size outer box gives the tile and the badge overlay the same bounds, so the badge
    // lands in the tile's corner.
    Box(modifier = GlanceModifier.width(36.dp).height(36.dp)) {
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .cornerRadius(CELL_CORNER_RADIUS)
                .background(fill),
            contentAlignment = Alignment.Center,
        ) {
            val label = value?.takeIf { it.isNotBlank() } ?: if (value != null) "OFF" else "—"
            Text(
                text = label,
                style = TextStyle(
                    color = CELL_TEXT_COLOR,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
            )
        }
        // Same overlay as CompactContent but with 1 dp padding, which fits the smaller tile.
        if (isPublicHoliday) {
            Box(
                modifier = GlanceModifier.fillMaxSize().padding(1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                HolidayBadge(value = value, rulesDict = rulesDict)
            }
        }
    }
}

// Public-holiday marker; its tone depends on whether the day is a working day.
@Composable
private fun HolidayBadge(value: String?, rulesDict: RulesDictionary) {
    // Uses the same working test as the tile fill, so the badge tone always agrees with the tile's
    // working or not-working tone.
    val tone = if (value != null && isWorkingCode(value, rulesDict)) {
        HOLIDAY_MARKER_WORKING_TONE
    } else {
        HOLIDAY_MARKER_OFF_TONE
    }
    // The escaped dollar signs render as a literal two-character marker, kept at 7 sp so it fits
    // in a tile corner.
    Text(
        text = "\$\$",
        style = TextStyle(
            color = ColorProvider(tone),
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}

// Next-alarm cell: alarm-bell icon, armed-state pill, and next-alarm time.
@Composable
private fun AlarmIndicator(
    alarm: ScheduledAlarm?,
    state: NextAlarmState,
    iconColor: ColorProvider,
) {
    // The bell is tinted with the colour passed in, which is the night-mode dependent label colour
    // from NextDayAlarmContent.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            provider = ImageProvider(R.drawable.ic_widget_alarm_bell),
            contentDescription = null,
            modifier = GlanceModifier.width(16.dp).height(16.dp),
            colorFilter = ColorFilter.tint(iconColor),
        )
        Spacer(GlanceModifier.width(4.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AlarmPill(state)
            Spacer(GlanceModifier.height(2.dp))
            // A time is shown only when the state is ARMED and an alarm exists; an alarm that
            // exists but is not armed still shows a dash. The epoch millis are converted in the
            // device's current zone before formatting.
            val timeText = when {
                state != NextAlarmState.ARMED || alarm == null -> "—"
                else -> Instant.ofEpochMilli(alarm.fireAtEpochMillis)
                    .atZone(ZoneId.systemDefault())
                    .format(TIME_FORMATTER)
            }
            Text(
                text = timeText,
                style = TextStyle(
                    color = FRAME_TEXT_COLOR,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun AlarmPill(state: NextAlarmState) {
    // The when covers both enum values with no else, so adding a state forces this and
    // ArmedStateDot to be updated.
    val pillColor = when (state) {
        NextAlarmState.ARMED -> PILL_GREEN
        NextAlarmState.NOT_ARMED -> PILL_RED
    }
    Box(
        modifier = GlanceModifier
            .width(20.dp)
            .height(6.dp)
            .cornerRadius(3.dp)
            .background(pillColor),
    ) {}
}

@Composable
private fun ArmedStateDot(state: NextAlarmState) {
    val dotColor = when (state) {
        NextAlarmState.ARMED -> PILL_GREEN
        NextAlarmState.NOT_ARMED -> PILL_RED
    }
    Box(
        modifier = GlanceModifier
            .width(8.dp)
            .height(8.dp)
            .background(dotColor),
    ) {}
}

/**
 * Draws the toolbox icon at the given size, tinted with the caller's colour; only the primary
 * layout's tracked section uses it.
 */
@Composable
private fun ToolboxLabelIcon(size: Dp, color: ColorProvider) {
    Image(
        provider = ImageProvider(R.drawable.ic_widget_toolbox),
        contentDescription = null,
        modifier = GlanceModifier.width(size).height(size),
        colorFilter = ColorFilter.tint(color),
    )
}

/**
 * Maps the three handled statuses to a warning icon or a tinted check icon; both confirmed states
 * share the check icon and differ only by tint. Every other status falls into else, which draws
 * the muted toolbox icon or, when renderNothingWhenInactive is true, nothing.
 */
@Composable
private fun ToolboxStatusGlyph(
    status: ToolboxDayStatus,
    size: Dp,
    renderNothingWhenInactive: Boolean = false,
) {
    when (status) {
        ToolboxDayStatus.OVERDUE_UNCONFIRMED ->
            Image(
                provider = ImageProvider(R.drawable.ic_widget_warning),
                contentDescription = null,
                modifier = GlanceModifier.width(size).height(size),
                colorFilter = ColorFilter.tint(ColorProvider(ToolboxStatusColors.ATTENTION_AMBER)),
            )
        ToolboxDayStatus.CONFIRMED ->
            Image(
                provider = ImageProvider(R.drawable.ic_widget_check_circle),
                contentDescription = null,
                modifier = GlanceModifier.width(size).height(size),
                colorFilter = ColorFilter.tint(ColorProvider(ToolboxStatusColors.CONFIRMED_BLUE)),
            )
        ToolboxDayStatus.CONFIRMED_WITH_PHOTO ->
            Image(
                provider = ImageProvider(R.drawable.ic_widget_check_circle),
                contentDescription = null,
                modifier = GlanceModifier.width(size).height(size),
                colorFilter = ColorFilter.tint(ColorProvider(ToolboxStatusColors.CONFIRMED_GREEN)),
            )
        else -> if (!renderNothingWhenInactive) {
            Image(
                provider = ImageProvider(R.drawable.ic_widget_toolbox),
                contentDescription = null,
                modifier = GlanceModifier.width(size).height(size),
                colorFilter = ColorFilter.tint(ColorProvider(ICON_MUTED_COLOR)),
            )
        }
    }
}

/**
 * Alpha applied to the theme's widget background; 0.35 keeps 35 percent of the colour's opacity
 * behind the translucent frame.
 */
private const val WIDGET_FRAME_ALPHA = 0.35f
