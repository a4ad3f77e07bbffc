package com.dalrerex.scheduleapp.summaryrules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.summary.formatPeriodLabel
import com.dalrerex.scheduleapp.ui.manualentry.ManualEntryRoute
import com.dalrerex.scheduleapp.ui.summary.SummaryScreen
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val opened = mutableListOf<String>()

    @Composable
    private fun Summary() = SummaryScreen(
        onImportPdf = { opened += "pdfs" },
        onReview = { opened += "review:$it" },
        onEditManually = { rev, emp -> opened += "manual:$rev:$emp" },
        onViewRevision = { rev, emp -> opened += "salary:$rev:$emp" },
    )

    private fun show() = rule.setContent { Summary() }

    private fun waitForText(text: String, count: Int = 1) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }

    private fun click(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun monthShowsHoursAndHolidaysThatLowerTheNorm() {
        ScheduleFixtures.activate(YearMonth.of(2024, 12), mapOf(2 to "D", 3 to "N", 4 to "8", 23 to "D"))
        show()
        // 22 weekdays less the three Christmas holidays.
        waitForText("Norm hours: 152.0")
        rule.onNodeWithText("Working hours: 43.5").assertExists()
        rule.onNodeWithText("Undertime: 108.5").assertExists()
        rule.onNodeWithText("Working days: 2 3 4 23").assertExists()
        rule.onNodeWithText("Public holidays: 24 25 26").assertExists()
        assertEquals(3, rule.onAllNodesWithText("\$\$").fetchSemanticsNodes().size)
        // Each day fills its cell: Monday "23 D" is as wide as Tuesday "24 $$", give or take the weights' rounding.
        val width = { day: Int -> rule.onNodeWithTag("month_grid_day_2024-12-$day").fetchSemanticsNode().size.width.toFloat() }
        assertEquals(width(23), width(24), 1f)
    }

    @Test
    fun correctingTodayChangesHoursAndAlarmsAndResetRestores() {
        val today = LocalDate.now()
        val active = ScheduleFixtures.activate(YearMonth.from(today), emptyMap())
        show()
        waitForText("Working hours: 0.0")
        val effectiveStore = FileEffectiveScheduleStore(File(ScheduleFixtures.filesDir, "effective_schedule"))

        click(rule.onNodeWithTag("month_grid_day_$today"))
        // A blank typed value changes nothing.
        type("   ")
        click(rule.onNodeWithText("Use"))
        rule.waitForIdle()
        rule.onNodeWithText("Working hours: 0.0").assertExists()
        assertFalse(effectiveStore.get(active.revisionId, active.employeeId)!!.days.values.any { it.edited })

        type("d")
        click(rule.onNodeWithText("Use"))
        waitForText("Working hours: 12.0")
        assertEquals("D", effectiveStore.get(active.revisionId, active.employeeId)!!.days[today.toString()]!!.effectiveValue)
        assertTrue(ScheduleFixtures.alarmSet(active)!!.alarms.containsKey(today.toString()))

        click(rule.onNodeWithText("Reset all local edits"))
        waitForText("Working hours: 0.0")
        assertNull(ScheduleFixtures.alarmSet(active)!!.alarms[today.toString()])
    }

    @Test
    fun oneActiveMonthPromptsAndAHandEnteredNextMonthIsKeptBesideIt() {
        val current = YearMonth.now()
        ScheduleFixtures.activate(current, emptyMap())
        var editing by mutableStateOf(false)
        rule.setContent { if (editing) ManualEntryRoute(onSaved = { editing = false }) else Summary() }
        waitForText("Show next month too?")
        rule.onNodeWithText("Show").performClick()

        editing = true
        rule.onNode(hasSetTextAction() and hasText("Employee name")).performTextReplacement("Alex Tamm")
        click(rule.onNodeWithText("Save and activate"))
        val nextTitle = "Next month: ${formatPeriodLabel(current.plusMonths(1).toString())}"
        waitForText(nextTitle)
        val periods = FileActiveScheduleStore(File(ScheduleFixtures.filesDir, "active_schedule")).getAll().map { it.period }
        assertEquals(listOf(current, current.plusMonths(1)).map { it.toString() }, periods.sorted())

        click(rule.onNode(isToggleable()))
        rule.waitForIdle()
        rule.onNodeWithText(nextTitle).assertDoesNotExist()
    }

    @Test
    fun secondStoredMonthPromptsThenShowsAndCorrectsTheNextMonth() {
        val current = YearMonth.now()
        ScheduleFixtures.activate(current, emptyMap(), employeeId = "emp-1")
        ScheduleFixtures.activate(current.plusMonths(1), mapOf(1 to "D"), employeeId = "emp-1")
        show()
        waitForText("Show next month too?")
        rule.onNodeWithText("Show").performClick()
        waitForText("Next month: ${formatPeriodLabel(current.plusMonths(1).toString())}")
        rule.onNodeWithText("Working hours: 12.0").assertExists()

        click(rule.onNodeWithTag("month_grid_day_${current.plusMonths(1).atDay(2)}"))
        type("N")
        click(rule.onNodeWithText("Use"))
        waitForText("Working hours: 23.5")
        click(rule.onNodeWithText("Reset all local edits"))
        waitForText("Working hours: 12.0")
    }

    @Test
    fun chipsAndSalaryButtonOpenTheirScreens() {
        val active = ScheduleFixtures.activate(YearMonth.now(), emptyMap(), ActivationSource.MANUALLY_ENTERED)
        show()
        waitForText("Manually entered")
        click(rule.onNodeWithText("Manually entered"))
        click(rule.onNodeWithText("Salary calculator"))
        click(rule.onNodeWithContentDescription("Open My PDFs"))
        assertEquals(
            listOf(
                "manual:${active.revisionId}:${active.employeeId}",
                "salary:${active.revisionId}:${active.employeeId}",
                "pdfs",
            ),
            opened,
        )
    }

    @Test
    fun unverifiedChipOpensReview() {
        val active = ScheduleFixtures.activate(YearMonth.now(), emptyMap(), ActivationSource.MAGIC_UNVERIFIED)
        show()
        waitForText("Not verified")
        click(rule.onNodeWithText("Not verified"))
        assertEquals(listOf("review:${active.revisionId}"), opened)
    }
}
