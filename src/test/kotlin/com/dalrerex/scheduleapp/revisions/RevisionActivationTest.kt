/*
 * Calls RevisionActivator directly against file stores in a temporary folder, with a fixed clock,
 * and checks both the returned ActivateResult and the periods left in the active store. Manual
 * revisions from RevisionFixtures come already confirmed, and a PDF revision without an overlay is
 * the unconfirmed case. Flows that stop for confirmation are finished with
 * activateAfterDroppingSlot or activateAfterPersonSwitchConfirmed, which take no dual-month flag
 * or clock. Period strings are yyyy-MM, so sorted lists compare in chronological order.
 */
package com.dalrerex.scheduleapp.revisions

import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.RetiredSlot
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import com.dalrerex.scheduleapp.domain.revision.SecondSlotRejectionReason
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules by which a confirmed revision takes an active slot (My PDFs, review and manual entry all use them). */
class RevisionActivationTest {
    @get:Rule val temp = TemporaryFolder()

    private val dir: File by lazy { temp.root }
    private val active by lazy { FileActiveScheduleStore(File(dir, "active_schedule")) }
    /**
     * A fixed instant, so "past month" is judged against the same month whenever the suite runs.
     */
    private val clock = Clock.fixed(Instant.parse("2026-03-10T10:00:00Z"), ZoneOffset.UTC)

    /**
     * Returns only the id; the person defaults to id e1 with the same name each time.
     */
    private fun manual(period: String, employeeId: String = "e1", name: String = "Anna Berg") =
        RevisionFixtures.storeManualRevision(dir, YearMonth.parse(period), employeeId, name).revisionId

    /**
     * pastConfirmed defaults to false, so a past month stops at the confirmation result unless the
     * caller passes true.
     */
    private fun activate(revisionId: String, employeeId: String = "e1", dual: Boolean, pastConfirmed: Boolean = false) =
        RevisionActivator.activate(
            revisionId, employeeId, ActivationSource.MANUALLY_ENTERED,
            RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), active,
            dualMonthEnabled = dual, clock = clock, pastMonthConfirmed = pastConfirmed,
        )

    private fun activePeriods() = active.getAll().map { it.period }.sorted()

    @Test
    fun singleMonthReplacesTheActiveOneAndAsksBeforeAPastMonth() {
        val march = manual("2026-03")
        // The clock's own month activates at once into an empty store.
        assertTrue(activate(march, dual = false) is ActivateResult.Activated)
        val february = manual("2026-02")
        // The month before the clock's month asks first and leaves the store unchanged.
        assertTrue(activate(february, dual = false) is ActivateResult.RequiresConfirmationPastMonth)
        assertEquals(listOf("2026-03"), activePeriods())
        val done = activate(february, dual = false, pastConfirmed = true) as ActivateResult.Activated
        // The replaced slot is reported by revision id and employee id.
        assertEquals(listOf(RetiredSlot(march, "e1")), done.retiredSlots)
        assertEquals(listOf("2026-02"), activePeriods())
        // A revision that is not confirmed (no overlay) never activates.
        val bare = RevisionFixtures.storePdfRevision(dir).revisionId
        // The PDF revision's employee is E001; with no overlay the result is NotComplete.
        assertEquals(ActivateResult.NotComplete, activate(bare, "E001", dual = false))
    }

    @Test
    fun dualMonthAddsOnlyTheNextMonthAndDropsTheNewestOnConfirmation() {
        // First slot, in the clock's month (M).
        activate(manual("2026-03"), dual = true)
        // M+2 is not the next month, so it is rejected, and the result names the active period it
        // was measured against.
        val rejected = activate(manual("2026-05"), dual = true) as ActivateResult.RejectedSecondSlot
        assertEquals(SecondSlotRejectionReason.CANDIDATE_NOT_NEXT_MONTH to "2026-03", rejected.reason to rejected.activePeriod)
        val april = manual("2026-04")
        // M+1 fills the second slot.
        assertTrue(activate(april, dual = true) is ActivateResult.Activated)
        assertEquals(listOf("2026-03", "2026-04"), activePeriods())

        val june = manual("2026-06")
        // With both slots full, M+3 asks to drop the newest slot (M+1) and names it by revision id
        // and period.
        val ask = activate(june, dual = true) as ActivateResult.RequiresConfirmationToDropNext
        assertEquals(april to "2026-04", ask.droppedRevisionId to ask.droppedPeriod)
        assertEquals(listOf("2026-03", "2026-04"), activePeriods())
        // Completes the drop with the ids taken from the confirmation result.
        RevisionActivator.activateAfterDroppingSlot(
            june, "e1", ActivationSource.MANUALLY_ENTERED, ask.droppedRevisionId, ask.droppedEmployeeId,
            RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), active,
        )
        // The older slot (M) is kept, and M+3 takes the dropped slot's place.
        assertEquals(listOf("2026-03", "2026-06"), activePeriods())
        // A month older than the newest of two slots is blocked.
        assertEquals(ActivateResult.Blocked("2026-06"), activate(manual("2026-02"), dual = true))
    }

    @Test
    fun anotherPersonIsConfirmedFirstButTheSameNameUnderAnotherIdIsNot() {
        activate(manual("2026-03"), dual = true)
        // Same person (name matches) under another id: added as next month, no switch.
        assertTrue(activate(manual("2026-04", "e9", "BERG Anna"), "e9", dual = true) is ActivateResult.Activated)

        val jonas = manual("2026-03", "e2", "Jonas Lind")
        // The same month for another person asks first and lists both of the first person's slots
        // as dropped.
        val ask = activate(jonas, "e2", dual = true) as ActivateResult.RequiresConfirmationPersonSwitch
        assertEquals(listOf("2026-03", "2026-04"), ask.droppedSlots.map { it.period }.sorted())
        assertEquals(listOf("2026-03", "2026-04"), activePeriods())
        val done = RevisionActivator.activateAfterPersonSwitchConfirmed(
            jonas, "e2", ActivationSource.MANUALLY_ENTERED,
            RevisionFixtures.revisionStore(dir), RevisionFixtures.overlayStore(dir), active,
        ) as ActivateResult.Activated
        // Both slots, M and M+1, are retired.
        assertEquals(2, done.retiredSlots.size)
        // Only the new person's display name remains in the store.
        assertEquals(listOf("Jonas Lind"), active.getAll().map { it.employeeDisplayName })
    }
}
