package com.dalrerex.scheduleapp.ui.alarms

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlin.math.abs

/** Visible items in the wheel; the selected item is the centred one. */
private const val VISIBLE_ROWS = 3
private const val WHEEL_LOOPS = 200
private const val DIMMED_ALPHA = 0.5f

private val ITEM_HEIGHT = 76.dp
private val DIMMED_FONT_SIZE = 32.sp
private val SELECTED_FONT_SIZE = 48.sp

/** Width of each numeric wheel column in the drum picker. */
val DRUM_COLUMN_WIDTH = 96.dp
/** Width of the ":" separator between the hour and minute columns. */
val DRUM_COLON_WIDTH = 32.dp
/** Total width of the drum picker — two columns plus the colon. */
val DRUM_TOTAL_WIDTH = DRUM_COLUMN_WIDTH * 2 + DRUM_COLON_WIDTH

/**
 * Time picker made of an hour wheel, a ":" separator, and a minute wheel,
 * each scrolling independently. The parent owns the [time] value and
 * receives the updated LocalTime through [onValueChange].
 */
@Composable
fun DrumTimePicker(
    time: LocalTime,
    onValueChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.width(DRUM_TOTAL_WIDTH),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WheelColumn(
            itemCount = 24,
            selectedValue = time.hour,
            onValueSettled = { hour -> onValueChange(LocalTime.of(hour, time.minute)) },
            itemLabel = { it.toString().padStart(2, '0') },
            modifier = Modifier.width(DRUM_COLUMN_WIDTH),
        )

        Box(
            modifier = Modifier.width(DRUM_COLON_WIDTH),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = ":",
                fontSize = SELECTED_FONT_SIZE,
                fontWeight = FontWeight.Medium,
            )
        }

        WheelColumn(
            itemCount = 60,
            selectedValue = time.minute,
            onValueSettled = { minute -> onValueChange(LocalTime.of(time.hour, minute)) },
            itemLabel = { it.toString().padStart(2, '0') },
            modifier = Modifier.width(DRUM_COLUMN_WIDTH),
        )
    }
}

/**
 * Single vertical looping wheel column — used for the hours and the minutes.
 * When scrolling stops, the centred value is reported through [onValueSettled].
 */
@Composable
private fun WheelColumn(
    itemCount: Int,
    selectedValue: Int,
    onValueSettled: (Int) -> Unit,
    itemLabel: (Int) -> String,
    modifier: Modifier = Modifier,
) {
    // That is 4,800 rows for hours and 12,000 for minutes.
    val loopCount = itemCount * WHEEL_LOOPS
    // Start in the middle of the infinite-looping list so flinging in either
    // direction has plenty of room before the user reaches either end.
    val initialIndex = remember(itemCount) { itemCount * (WHEEL_LOOPS / 2) }

    // Start the wheel one row above the selected value because the picker
    // highlights the second visible row.
    val initialFirstIndex = initialIndex + selectedValue - 1
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialFirstIndex)

    // The absolute index currently sitting closest to the centre of the viewport.
    val centeredIndex by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val items = layoutInfo.visibleItemsInfo
            if (items.isEmpty()) {
                // Before the first layout there are no visible items, so the middle of the three
                // rows is assumed.
                listState.firstVisibleItemIndex + 1
            } else {
                val viewportCenter = layoutInfo.viewportSize.height / 2
                // The row whose midpoint is nearest the viewport midpoint wins, so a row still
                // counts mid-scroll when rows are only partly visible.
                items.minByOrNull { item ->
                    abs(item.offset + item.size / 2 - viewportCenter)
                }?.index ?: listState.firstVisibleItemIndex
            }
        }
    }

    val currentSettledValue by remember {
        // This maps an absolute row index to a value in 0 until itemCount. For example, index 6037
        // with 60 items gives 37.
        derivedStateOf { ((centeredIndex % itemCount) + itemCount) % itemCount }
    }

    // The collector below lives as long as listState, so it must call the newest callback; an
    // older one would rebuild the time with a stale hour or minute.
    val latestOnValueSettled = rememberUpdatedState(onValueSettled)
    var hasCompletedInitialScroll by remember { mutableStateOf(false) }

    // Reports the centred value each time scrolling stops, skipping the
    // first idle state.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling ->
                if (!scrolling) {
                    // The first idle emission is the initial layout, not a user scroll, so
                    // reporting it would send the unchanged time back to the parent.
                    if (hasCompletedInitialScroll) {
                        latestOnValueSettled.value(currentSettledValue)
                    }
                    hasCompletedInitialScroll = true
                }
            }
    }

    // Scrolls to a new parent-driven value when the wheel is idle and shows
    // a different value.
    LaunchedEffect(selectedValue) {
        // Skipping during a drag keeps parent updates from fighting the gesture, and the equality
        // check stops a settled value echoed back from scrolling again.
        if (listState.isScrollInProgress || currentSettledValue == selectedValue) return@LaunchedEffect

        // The offset equals selectedValue minus the shown value, so the wheel moves within the
        // current loop and never wraps. For example, showing 58 with 2 selected gives a delta of
        // -56 rows.
        val targetIndex = centeredIndex - currentSettledValue + selectedValue
        val delta = targetIndex - centeredIndex
        listState.animateScrollToItem(index = listState.firstVisibleItemIndex + delta)
    }

    // Snapping makes every scroll stop with a whole row centred, so the settled value is never
    // between two rows.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    LazyColumn(
        modifier = modifier.height(ITEM_HEIGHT * VISIBLE_ROWS),
        state = listState,
        flingBehavior = flingBehavior,
    ) {
        items(loopCount) { index ->
            val value = ((index % itemCount) + itemCount) % itemCount
            // Comparing absolute indices highlights only the centred copy of a value, not its
            // repeats in other loops.
            val selected = index == centeredIndex
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ITEM_HEIGHT),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = itemLabel(value),
                    color = MaterialTheme.colorScheme.onSurface.copy(
                        alpha = if (selected) 1f else DIMMED_ALPHA,
                    ),
                    fontSize = if (selected) SELECTED_FONT_SIZE else DIMMED_FONT_SIZE,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}
