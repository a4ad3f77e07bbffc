/*
 * Commits a one-employee manual schedule for the month in @Before, activates it, and then composes
 * SalaryCalculatorRoute over it. The tests check the prefilled hours, the pay figures and how they
 * survive reopening. open() wraps the route in a key on visit with a fresh ViewModelStoreOwner, so
 * bumping visit throws away the old ViewModel and only stored state carries over: the salary
 * preferences and the effective schedule snapshot. The expected hours follow from the day codes:
 * six D at 12 h, two N at 11.5 h, one 8 and one TTP at 10 h make 113.
 */
package com.dalrerex.scheduleapp.salary

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.EffectiveDayValue
import com.dalrerex.scheduleapp.domain.revision.EffectiveSchedule
import com.dalrerex.scheduleapp.domain.revision.ManualRevisionCommitter
import com.dalrerex.scheduleapp.domain.revision.ManualScheduleBuilder
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import com.dalrerex.scheduleapp.ui.salary.SalaryCalculatorRoute
import java.io.File
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * May 2025 (May 1 is a public holiday): D on May 1 and May 5-9, N on May 12-13, V on May 19,
 * 8 on May 20, TTP on Saturday May 24. Worked 113 h, norm 21*8-8 = 160 h, overtime = day-of-rest
 * 10 h, night 23 h, holiday 12 h; full-week hours 60, 23 and 18.
 */
@RunWith(RobolectricTestRunner::class)
class SalaryCalculatorScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val filesDir: File = ApplicationProvider.getApplicationContext<Context>().filesDir!!
    private lateinit var revisionId: String
    private val employeeId = "emp-1"
    /**
     * Read inside setContent, so incrementing it recomposes the content and, through key(visit),
     * replaces the ViewModelStoreOwner.
     */
    private var visit by mutableIntStateOf(0)
    /**
     * Counts onBack calls; only opensWithTheMonthsHours checks it.
     */
    private var backs = 0

    @Before
    fun activateSchedule() {
        val may = YearMonth.of(2025, 5)
        // Days missing from this map become empty strings below, so every day of the month still
        // gets a value.
        val values = mapOf(1 to "D", 5 to "D", 6 to "D", 7 to "D", 8 to "D", 9 to "D", 12 to "N", 13 to "N",
            19 to "V", 20 to "8", 24 to "TTP")
        val revisionStore = FileRevisionStore(File(filesDir, "revision_store"))
        val overlayStore = FileReviewOverlayStore(File(filesDir, "review_overlay"))
        // The commit returns the revision id that both activation and open() need; the builder
        // input names one employee with a norm of 160.
        revisionId = ManualRevisionCommitter.commit(
            revisionStore,
            overlayStore,
            ManualScheduleBuilder.Input(
                period = may.toString(),
                employeeId = employeeId,
                employeeDisplayName = "Mari Tamm",
                normRawValue = "160",
                dayValues = (1..may.lengthOfMonth()).associate { may.atDay(it) to values[it].orEmpty() },
            ),
        ).revisionId
        // Activation makes this revision the active schedule for emp-1, which
        // SalaryCalculatorRoute needs before it shows any figures.
        val result = RevisionActivator.activate(
            revisionId = revisionId,
            employeeId = employeeId,
            activationSource = ActivationSource.MANUALLY_ENTERED,
            revisionStore = revisionStore,
            overlayStore = overlayStore,
            activeScheduleStore = FileActiveScheduleStore(File(filesDir, "active_schedule")),
            pastMonthConfirmed = true,
        )
        // The result's toString is the failure message, so a refused activation reports its
        // reason.
        assertTrue(result.toString(), result is ActivateResult.Activated)
    }

    // Each visit gets its own ViewModelStore, as a new navigation entry would.
    private fun open(documentId: String = revisionId) = rule.setContent {
        // When visit changes, key drops everything remembered inside it, so the owner below is
        // rebuilt with a new store and the route gets a fresh ViewModel.
        key(visit) {
            val owner = remember {
                object : ViewModelStoreOwner {
                    override val viewModelStore = ViewModelStore()
                }
            }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                SalaryCalculatorRoute(documentId = documentId, employeeId = employeeId, onBack = { backs++ })
            }
        }
    }

    /**
     * Scrolls the labelled node into view first, so later assertions and edits act on a node that
     * is on screen.
     */
    private fun field(label: String) = rule.onNodeWithText(label).performScrollTo()

    @Test
    fun opensWithTheMonthsHours() {
        open()
        rule.onNodeWithText("Mari Tamm · 2025-05").assertExists()
        // Worked hours trace as 6*12 for D, 2*11.5 for N, 8, and 10 for TTP, 113 in all; V adds
        // nothing.
        field("Worked hours").assert(hasText("113"))
        field("Norm hours").assert(hasText("160"))
        // Overtime equals the 10 h of TTP, the day-of-rest work.
        field("Overtime hours").assert(hasText("10"))
        // Night hours are the two N shifts at 11.5 h each.
        field("Night hours").assert(hasText("23"))
        // Holiday hours are the 12 h D on day 1, the public holiday.
        field("Holiday hours").assert(hasText("12"))
        rule.onNodeWithText("Back").performScrollTo().performClick()
        assertEquals(1, backs)
    }

    @Test
    fun rateWithCommaGivesPayAndSurvivesReopening() {
        open()
        // The comma decimal is read as 12.5; the assertion after reopening shows the value is kept
        // in dot form.
        field("Hourly rate (€/h)").performTextReplacement("12,5")
        // 113*12.5 + 10*12.5*0.5 + 12*12.5*1.0 + 23*12.5*0.5
        rule.onNodeWithText("1768.75 €").performScrollTo().assertExists()
        rule.onNodeWithText("28.30 €").assertExists() // unemployment 1.6 %
        // 1740.45 is 1768.75 less the 28.30 unemployment share, so nothing else comes off before
        // the 700 tax-free amount.
        rule.onNodeWithText("228.90 €").assertExists() // 22 % of 1740.45 - 700

        // A new ViewModel cannot hold the typed rate, so the rate must come back from stored
        // preferences.
        visit++
        field("Hourly rate (€/h)").assert(hasText("12.5"))
        rule.onNodeWithText("1768.75 €").performScrollTo().assertExists()
    }

    @Test
    fun secondaryModeGivesMonthDayAndWeekValues() {
        open()
        field("Hourly rate (€/h)").performTextReplacement("12.5")
        rule.onNodeWithText("Secondary").performClick()
        // Secondary mode carries the 113 worked hours over as its Hours field.
        field("Hours").assert(hasText("113"))
        rule.onNodeWithText("1412.50 €").performScrollTo().assertExists() // 113 h
        rule.onNodeWithText("60.12 €").assertExists() // (60+23+18)/3/7 h a day
        rule.onNodeWithText("420.83 €").assertExists() // (60+23+18)/3 h a week
        // 33.67 is the average full-week hours, 101/3, shown without a currency.
        rule.onNodeWithText("33.67").assertExists()
    }

    @Test
    fun resetRestoresTheComputedHours() {
        open()
        field("Worked hours").performTextReplacement("100")
        field("Overtime hours").performTextReplacement("0")
        // Reset puts back the hours computed from the schedule, not the ones typed in.
        rule.onNodeWithText("Reset to defaults").performScrollTo().performClick()
        field("Worked hours").assert(hasText("113"))
        field("Overtime hours").assert(hasText("10"))
    }

    @Test
    fun payslipInfoDialogOpensAndCloses() {
        open()
        rule.onNodeWithContentDescription("About these figures").performScrollTo().performClick()
        rule.onNodeWithText("How the estimate is made").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("How the estimate is made").assertDoesNotExist()
    }

    @Test
    fun locallyEditedDaysReachTheHours() {
        val store = FileEffectiveScheduleStore(File(filesDir, "effective_schedule"))
        // Opening once builds the effective snapshot; then May 20 is edited from 8 to D (12 h).
        open()
        // The snapshot exists only after open() has composed the route once; the !! fails the test
        // if it was not written.
        val snapshot = store.get(revisionId, employeeId)!!
        // The new entry keeps the original 8 beside the new D, is flagged edited, and replaces day
        // 20 in the map.
        store.set(
            EffectiveSchedule(
                revisionId, employeeId,
                snapshot.days + ("2025-05-20" to EffectiveDayValue("2025-05-20", "8", "D", edited = true)),
            ),
        )
        // Reopening with a new ViewModel makes the route read the changed snapshot: 113 - 8 + 12 =
        // 117.
        visit++
        field("Worked hours").assert(hasText("117"))
    }

    @Test
    fun scheduleThatIsNotActiveIsUnavailable() {
        // No revision with this id was activated, so the route shows its unavailable message
        // instead of the calculator.
        open(documentId = "manual-gone")
        rule.onNodeWithText("This schedule is no longer active.").assertExists()
    }
}
