package com.dalrerex.scheduleapp.ui.mypdfs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActivationSource
import com.dalrerex.scheduleapp.domain.revision.EffectiveScheduleRegenerator
import com.dalrerex.scheduleapp.domain.revision.MyPdfsRevisionStatus
import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatus
import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatusLoader
import com.dalrerex.scheduleapp.domain.revision.RevisionActivator
import com.dalrerex.scheduleapp.domain.revision.RevisionDeleter
import com.dalrerex.scheduleapp.domain.revision.SecondSlotRejectionReason
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the My PDFs screen.
 *
 * Builds its screen state from local stored data only. [refresh] re-derives
 * the displayed statuses on demand, e.g. after a deletion, an activation or a
 * reset.
 *
 * [onDeleteRequested]/[onDeleteConfirmed] implement the two-step deletion
 * flow: requesting stages a [PendingDelete] (with a flag for whether it's the
 * active revision), confirming runs [RevisionDeleter] and clears the staged
 * state. [resetMatchingStatus] clears a revision's review overlay.
 *
 * [onActivateRequested] runs [RevisionActivator]; outcomes that need the
 * user's confirmation are staged as [PendingPastMonthActivation],
 * [PendingThirdMonthActivation] or [PendingPersonSwitchActivation], and
 * rejected or failed outcomes surface a [MyPdfsMessage]. The matching
 * `*Confirmed`/`*Cancelled` handlers resolve each pending state; cancelling
 * only clears the pending state.
 */
class MyPdfsViewModel(
    private val revisionStore: LocalRevisionStore,
    private val overlayStore: ReviewOverlayStore,
    private val activeScheduleStore: ActiveScheduleStore,
    private val effectiveScheduleStore: EffectiveScheduleStore,
    private val rulesDictionaryStore: RulesDictionaryStore,
    private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {
    /**
     * The mutable flow stays private. Callers observe it only through uiState and change it only
     * through the handlers below.
     */
    private val _uiState = MutableStateFlow(MyPdfsUiState())
    val uiState: StateFlow<MyPdfsUiState> = _uiState.asStateFlow()

    init {
        // Until this first load completes, the state holds the default MyPdfsUiState status.
        refresh()
    }

    /** Re-derives the displayed revision statuses from local stored data only. */
    fun refresh() {
        viewModelScope.launch {
            val status =
                withContext(ioDispatcher) {
                    // The loader reads only the revision, overlay and active-schedule stores, so
                    // effective schedules play no part in the displayed status.
                    MyPdfsStatusLoader.load(revisionStore, overlayStore, activeScheduleStore)
                }
            // Only the status field is replaced. Pending confirmations and any message survive a
            // refresh.
            _uiState.update { it.copy(status = status) }
        }
    }

    /** Step 1 of deletion: stage the revision for confirmation. */
    fun onDeleteRequested(revisionId: String) {
        val status = _uiState.value.status
        val revision =
            (status as? MyPdfsStatus.Revisions)
                ?.items
                ?.firstOrNull { it.revisionId == revisionId }
        // If the status has not loaded yet, or the id is not in the list, the revision is null.
        // The request is then still staged with isActive false.
        val isActive = revision is MyPdfsRevisionStatus.ConfirmedActive
        _uiState.update { it.copy(pendingDelete = PendingDelete(revisionId, isActive)) }
    }

    /** Cancels a pending deletion without touching any stored data. */
    fun onDeleteCancelled() {
        _uiState.update { it.copy(pendingDelete = null) }
    }

    /** Step 2 of deletion: confirmed - runs [RevisionDeleter]. */
    fun onDeleteConfirmed() {
        val pending = _uiState.value.pendingDelete ?: return
        // With nothing staged, this returns without touching stored data. The staged state is
        // also left unchanged.
        val revisionId = pending.revisionId
        viewModelScope.launch {
            withContext(ioDispatcher) {
                // The result is non-null only when the deleted revision occupied an active slot.
                // Only that slot's alarm set is retired.
                val retiredSlot =
                    RevisionDeleter.delete(
                        revisionId,
                        revisionStore,
                        overlayStore,
                        activeScheduleStore,
                        effectiveScheduleStore,
                    )
                // When the deletion retired an active slot, retire its alarm set.
                if (retiredSlot != null) {
                    scheduleDataChangeTrigger.retireAlarmSet(retiredSlot.revisionId, retiredSlot.employeeId)
                }
                // Re-derive the alarms from the surviving local data.
                scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
            }
            // The staged deletion is cleared only after the delete and the alarm work have
            // finished. Until then, the confirmation state remains set.
            _uiState.update { it.copy(pendingDelete = null) }
            // Refresh starts its own coroutine, so the new status arrives after this coroutine
            // ends.
            refresh()
        }
    }

    /**
     * Runs [RevisionActivator] for [revisionId]/[employeeId], passing the
     * candidate's [activationSourceFor] and the persisted dual-month
     * preference read from [DualMonthPreferencesStore].
     *
     * Outcomes that need confirmation are staged as pending state; blocked,
     * rejected or incomplete outcomes surface a [MyPdfsMessage]. Only
     * [ActivateResult.Activated] regenerates the effective schedule and alarms.
     */
    fun onActivateRequested(
        revisionId: String,
        employeeId: String,
    ) {
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) {
                    // The dual-month preference is read again on every attempt, so a change made
                    // since the screen opened still applies.
                    val persistedDualMonthPreference = dualMonthPreferencesStore.get().enabled
                    val outcome =
                        RevisionActivator.activate(
                            revisionId,
                            employeeId,
                            activationSourceFor(revisionId),
                            revisionStore,
                            overlayStore,
                            activeScheduleStore,
                            persistedDualMonthPreference,
                            clock,
                        )
                    // Regeneration runs on the IO dispatcher before the outcome is returned, so
                    // the UI update and refresh below happen only after it has finished.
                    if (outcome is ActivateResult.Activated) regenerateEffectiveAndAlarms(outcome)
                    outcome
                }
            // Activated needs no message. The refresh below shows the new active state.
            when (result) {
                is ActivateResult.Activated -> {}
                is ActivateResult.NotComplete ->
                    _uiState.update {
                        it.copy(message = MyPdfsMessage(MyPdfsMessageKey.ACTIVATE_FAILED))
                    }
                is ActivateResult.RequiresConfirmationPastMonth ->
                    _uiState.update {
                        // The pending state stores the ids returned in the result, not the
                        // arguments of this call. The confirm handler acts on exactly what the
                        // activator reported.
                        it.copy(
                            pendingPastMonthActivation =
                                PendingPastMonthActivation(
                                    revisionId = result.revisionId,
                                    employeeId = result.employeeId,
                                    period = result.period,
                                ),
                        )
                    }
                is ActivateResult.RequiresConfirmationToDropNext ->
                    _uiState.update {
                        it.copy(
                            pendingThirdMonthActivation =
                                PendingThirdMonthActivation(
                                    revisionId = result.revisionId,
                                    employeeId = result.employeeId,
                                    droppedRevisionId = result.droppedRevisionId,
                                    droppedEmployeeId = result.droppedEmployeeId,
                                    droppedPeriod = result.droppedPeriod,
                                ),
                        )
                    }
                is ActivateResult.RequiresConfirmationPersonSwitch ->
                    _uiState.update {
                        it.copy(
                            pendingPersonSwitchActivation =
                                PendingPersonSwitchActivation(
                                    revisionId = result.revisionId,
                                    employeeId = result.employeeId,
                                    droppedSlots = result.droppedSlots,
                                ),
                        )
                    }
                is ActivateResult.Blocked ->
                    _uiState.update {
                        it.copy(message = MyPdfsMessage(MyPdfsMessageKey.ACTIVATE_BLOCKED_OLDER_MONTH, newerActivePeriod = result.newerActivePeriod))
                    }
                is ActivateResult.RejectedSecondSlot ->
                    _uiState.update {
                        it.copy(
                            message =
                                MyPdfsMessage(
                                    when (result.reason) {
                                        // Each rejection reason maps to exactly one message key. A
                                        // new reason needs a new branch here.
                                        SecondSlotRejectionReason.ACTIVE_SLOT_NOT_CURRENT_MONTH ->
                                            MyPdfsMessageKey.ACTIVATE_REJECTED_ACTIVE_NOT_CURRENT_MONTH
                                        SecondSlotRejectionReason.CANDIDATE_NOT_NEXT_MONTH ->
                                            MyPdfsMessageKey.ACTIVATE_REJECTED_CANDIDATE_NOT_NEXT_MONTH
                                        SecondSlotRejectionReason.CANDIDATE_NOT_CURRENT_MONTH ->
                                            MyPdfsMessageKey.ACTIVATE_REJECTED_CANDIDATE_NOT_CURRENT_MONTH
                                    },
                                    activePeriod = result.activePeriod,
                                    candidatePeriod = result.candidatePeriod,
                                ),
                        )
                    }
            }
            // Refresh runs for every outcome, including the ones that only stage a confirmation.
            refresh()
        }
    }

    /** Step 2 of past-month confirmation: reviewer confirmed -
     * activates via [RevisionActivator.activate] with the confirmation flag set. */
    fun onPastMonthActivationConfirmed() {
        val pending = _uiState.value.pendingPastMonthActivation ?: return
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) {
                    // This re-reads the preference rather than reusing the value from the first
                    // attempt, because the confirmation can come later.
                    val persistedDualMonthPreference = dualMonthPreferencesStore.get().enabled
                    val outcome =
                        RevisionActivator.activate(
                            pending.revisionId,
                            pending.employeeId,
                            activationSourceFor(pending.revisionId),
                            revisionStore,
                            overlayStore,
                            activeScheduleStore,
                            persistedDualMonthPreference,
                            clock,
                            true,
                        )
                    // The trailing true is the past-month confirmation flag. Without it the
                    // activator would stage the same confirmation again.
                    if (outcome is ActivateResult.Activated) regenerateEffectiveAndAlarms(outcome)
                    outcome
                }
            // Only NotComplete shows a message here. Any other outcome, including another
            // confirmation request or a rejection, shows nothing, and the pending state is cleared
            // either way.
            if (result is ActivateResult.NotComplete) {
                _uiState.update {
                    it.copy(message = MyPdfsMessage(MyPdfsMessageKey.ACTIVATE_FAILED))
                }
            }
            // The pending state is cleared after the attempt finishes, not before it starts.
            _uiState.update { it.copy(pendingPastMonthActivation = null) }
            refresh()
        }
    }

    /** Step 2 of past-month confirmation, cancelled: only clears the pending state. */
    fun onPastMonthActivationCancelled() {
        _uiState.update { it.copy(pendingPastMonthActivation = null) }
    }

    /** Step 2 of third-month drop confirmation: reviewer confirmed -
     * activates via [RevisionActivator.activateAfterDroppingSlot]. */
    fun onDropNextConfirmed() {
        val pending = _uiState.value.pendingThirdMonthActivation ?: return
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) {
                    // Unlike activate, this call takes no dual-month preference or clock.
                    val outcome =
                        RevisionActivator.activateAfterDroppingSlot(
                            pending.revisionId,
                            pending.employeeId,
                            activationSourceFor(pending.revisionId),
                            pending.droppedRevisionId,
                            pending.droppedEmployeeId,
                            revisionStore,
                            overlayStore,
                            activeScheduleStore,
                        )
                    if (outcome is ActivateResult.Activated) regenerateEffectiveAndAlarms(outcome)
                    outcome
                }
            if (result is ActivateResult.NotComplete) {
                _uiState.update {
                    it.copy(message = MyPdfsMessage(MyPdfsMessageKey.ACTIVATE_FAILED))
                }
            }
            _uiState.update { it.copy(pendingThirdMonthActivation = null) }
            refresh()
        }
    }

    /** Step 2 of third-month confirmation, cancelled: only clears the pending state. */
    fun onDropNextCancelled() {
        _uiState.update { it.copy(pendingThirdMonthActivation = null) }
    }

    /** Step 2 of employee-identity confirmation: reviewer confirmed -
     * activates via [RevisionActivator.activateAfterPersonSwitchConfirmed]. */
    fun onPersonSwitchConfirmed() {
        // If nothing is staged, for example after a cancel, the confirm does nothing.
        val pending = _uiState.value.pendingPersonSwitchActivation ?: return
        viewModelScope.launch {
            val result =
                withContext(ioDispatcher) {
                    val outcome =
                        RevisionActivator.activateAfterPersonSwitchConfirmed(
                            pending.revisionId,
                            pending.employeeId,
                            activationSourceFor(pending.revisionId),
                            revisionStore,
                            overlayStore,
                            activeScheduleStore,
                        )
                    if (outcome is ActivateResult.Activated) regenerateEffectiveAndAlarms(outcome)
                    outcome
                }
            if (result is ActivateResult.NotComplete) {
                _uiState.update {
                    it.copy(message = MyPdfsMessage(MyPdfsMessageKey.ACTIVATE_FAILED))
                }
            }
            _uiState.update { it.copy(pendingPersonSwitchActivation = null) }
            refresh()
        }
    }

    /** Step 2 of employee-identity confirmation, cancelled: only clears the pending state. */
    fun onPersonSwitchCancelled() {
        _uiState.update { it.copy(pendingPersonSwitchActivation = null) }
    }

    /**
     * Per-candidate activation source: a revision without a stored
     * [com.dalrerex.scheduleapp.data.revision.StoredRevision.pdfFilename]
     * (or not found) is [ActivationSource.MANUALLY_ENTERED], any other is
     * [ActivationSource.USER_REVIEWED].
     */
    private fun activationSourceFor(revisionId: String): ActivationSource {
        // The store is read on the caller's dispatcher. Every call site is inside an ioDispatcher
        // block. An unknown id yields null and counts as MANUALLY_ENTERED.
        val pdfFilename = revisionStore.get(revisionId)?.pdfFilename
        return if (pdfFilename == null) ActivationSource.MANUALLY_ENTERED else ActivationSource.USER_REVIEWED
    }

    /**
     * Runs after a successful activation: clears each retired slot's effective
     * schedule and alarm set, regenerates the activated schedule's effective
     * schedule, then regenerates the alarms.
     */
    private suspend fun regenerateEffectiveAndAlarms(outcome: ActivateResult.Activated) {
        // Order matters here. Retired slots are cleared first, then the activated slot's effective
        // schedule is rebuilt, and alarm regeneration runs last so it starts from the final set of
        // effective schedules.
        val activated = outcome.activeSchedule
        // Retire every slot the activation displaced so its alarms stop firing.
        outcome.retiredSlots.forEach { retired ->
            effectiveScheduleStore.clear(retired.revisionId, retired.employeeId)
            // Each retired slot is keyed by its revision id and employee id, so only that pair's
            // alarm set is retired.
            scheduleDataChangeTrigger.retireAlarmSet(retired.revisionId, retired.employeeId)
        }
        // Regeneration of the activated slot.
        EffectiveScheduleRegenerator.regenerate(
            activeSchedule = activated,
            revisionStore = revisionStore,
            overlayStore = overlayStore,
            effectiveScheduleStore = effectiveScheduleStore,
        )
        scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
    }

    /**
     * Reset Matching Status: clears the revision's stored review overlay. If
     * the revision was also active, its active schedule entry and effective
     * schedule are cleared too.
     */
    fun resetMatchingStatus(revisionId: String) {
        viewModelScope.launch {
            withContext(ioDispatcher) {
                // The overlay is cleared whether or not the revision is active.
                overlayStore.clear(revisionId)
                // Only the first active entry for this revision is cleared, so if the revision is
                // active under more than one employee, the other entries and their effective
                // schedules stay in place.
                val activeEntry = activeScheduleStore.getAll().firstOrNull { it.revisionId == revisionId }
                if (activeEntry != null) {
                    activeScheduleStore.clear(activeEntry.revisionId, activeEntry.employeeId)
                    effectiveScheduleStore.clear(activeEntry.revisionId, activeEntry.employeeId)
                    // As after a delete, the cleared slot's alarms are retired and the rest
                    // re-derived, so no alarm of the reset schedule stays armed.
                    scheduleDataChangeTrigger.retireAlarmSet(activeEntry.revisionId, activeEntry.employeeId)
                    scheduleDataChangeTrigger.regenerate(rulesDictionaryStore.get())
                }
            }
            // The reset message is shown once the stores are cleared, whether or not an active
            // entry existed.
            _uiState.update { it.copy(message = MyPdfsMessage(MyPdfsMessageKey.MATCHING_STATUS_RESET)) }
            refresh()
        }
    }

    /**
     * Only the message is cleared. Any pending confirmation stays staged.
     */
    fun dismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * The factory always uses the default IO dispatcher and system clock. Other values require
     * calling the constructor directly.
     */
    class Factory(
        private val revisionStore: LocalRevisionStore,
        private val overlayStore: ReviewOverlayStore,
        private val activeScheduleStore: ActiveScheduleStore,
        private val effectiveScheduleStore: EffectiveScheduleStore,
        private val rulesDictionaryStore: RulesDictionaryStore,
        private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
        private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because a MyPdfsViewModel is returned whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras,
        ): T =
            MyPdfsViewModel(
                revisionStore,
                overlayStore,
                activeScheduleStore,
                effectiveScheduleStore,
                rulesDictionaryStore,
                scheduleDataChangeTrigger,
                dualMonthPreferencesStore,
            ) as T
    }
}
