/*
 * Runs the month-change reconcile over file stores in a temporary folder. twoActiveMonths stores
 * and activates a manual revision for March and for April, with dual-month enabled and a clock
 * fixed in March, and regenerates each one's effective schedule. reconcile then runs
 * ActiveScheduleCoverageRegenerator on the same stores with a clock the test chooses. Each test
 * checks the outcome type, which slots stay active, and what fallback notice ends up in the
 * dual-month preferences.
 */
package com.dalrerex.scheduleapp.revisions

import com.dalrerex.scheduleapp.data.dualmonth.FileDualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.FileEffectiveScheduleStore
import com.dalrerex.scheduleapp.domain.dualmonth.DualMonthPreferences
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.ActiveScheduleCoverageRegenerator
import com.dalrerex.scheduleapp.domain.revision.CoverageOutcome
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.RetiredSlot
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The month-change reconcile: past slots retire when the current month is covered, else a safe state and a notice. */
class CoverageReconcileTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Lazy, so temp.root is read only after the TemporaryFolder rule has created the folder.
     * Reading it at construction would throw.
     */
    private val dir: File by lazy { temp.root }
    private val active by lazy { FileActiveScheduleStore(File(dir, "active_schedule")) }
    private val effective by lazy { FileEffectiveScheduleStore(File(dir, "effective_schedule")) }
    private val prefs by lazy { FileDualMonthPreferencesStore(File(dir, "dual_month_preferences.json")) }
    /**
     * 2 April in UTC: April is the current month and March is past.
     */
    private val april = Clock.fixed(Instant.parse("2026-04-02T08:00:00Z"), ZoneOffset.UTC)

    /** March and April active under dual-month, activated in March, each with its effective schedule. */
    private fun twoActiveMonths(): Pair<String, String> {
        // Dual-month is enabled in the preferences as well as in each activate call.
        prefs.set(DualMonthPreferences(enabled = true))
        // Both activations happen on 20 March.
        val march = Clock.fixed(Instant.parse("2026-03-20T08:00:00Z"), ZoneOffset.UTC)
        val ids = listOf("2026-03", "2026-04").map { period ->
            val id = RevisionFixtures.storeManualRevision(dir, YearMonth.parse(period), "e1", "Anna Berg").revisionId
            // The cast fails the test if activation returns anything other than Activated.
            val result = RevisionActivator.activate(
                id, "e1", ActivationSource.MANUALLY_ENTERED, RevisionFixtures.revisionStore(dir),
                RevisionFixtures.overlayStore(dir), active, dualMonthEnabled = true, clock = march,
            ) as ActivateResult.Activated
            // Writes each slot's effective schedule. The broken-slot test removes one of these to
            // make a covering slot unusable.
            EffectiveScheduleRegenerator.regenerate(result.activeSchedule, RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), effective)
            id
        }
        // Returned in period order, March's id first and April's second.
        return ids[0] to ids[1]
    }

    private fun reconcile(clock: Clock) = ActiveScheduleCoverageRegenerator.reconcile(
        RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), active, effective, prefs, clock,
    )

    @Test
    fun coveredMonthRetiresThePastSlot() {
        val (march, april2) = twoActiveMonths()
        // On 2 April, April's slot covers the month, so only March's slot for e1 retires.
        assertEquals(CoverageOutcome.Covered(listOf(RetiredSlot(march, "e1"))), reconcile(april))
        // Only April's revision stays active.
        assertEquals(listOf(april2), active.getAll().map { it.revisionId })
        // The retired slot's effective schedule is removed as well.
        assertNull(effective.get(march, "e1"))
        // No fallback notice is written when the month is covered.
        assertNull(prefs.get().pendingFallbackNotice)
    }

    @Test
    fun brokenCoveringSlotFallsBackToNothingActiveWithANotice() {
        val (_, april2) = twoActiveMonths()
        // April's slot stays active but loses its effective schedule.
        effective.clear(april2, "e1")
        // The cast fails the test on any other outcome type.
        val outcome = reconcile(april) as CoverageOutcome.FellBackToSafeState
        // Both slots retire, leaving nothing active.
        assertEquals(2, outcome.retiredSlots.size)
        assertTrue(active.getAll().isEmpty())
        // The notice in the outcome is the same one stored in the preferences.
        assertEquals(outcome.notice, prefs.get().pendingFallbackNotice)
    }

    @Test
    fun uncoveredMonthKeepsTheFutureSlotAndWritesTheNotice() {
        twoActiveMonths()
        // On 3 May, neither stored month is the current one.
        val may = Clock.fixed(Instant.parse("2026-05-03T08:00:00Z"), ZoneOffset.UTC)
        val outcome = reconcile(may) as CoverageOutcome.NoCoverage
        assertEquals(2, outcome.staleRetired.size)
        // The notice's reason names the uncovered month in yyyy-MM form.
        assertEquals("No active schedule covers 2026-05.", prefs.get().pendingFallbackNotice!!.reason)
    }
}
