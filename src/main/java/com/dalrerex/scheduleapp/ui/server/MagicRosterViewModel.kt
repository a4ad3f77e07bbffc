/*
 * Turns an employee name typed by an admin into an activated schedule in one run. It lists
 * revisions from the paired server and picks candidate revisions for a month. Each candidate is
 * downloaded, verified and parsed, and the name is matched against its employees. For the single
 * matching file it saves an overlay and activates it. Progress goes out through one state flow
 * whose stage moves through FetchingRevision, Matching and Activating and ends at Success or
 * Failed; activate() refuses to start while a busy stage is set. With the dual-month preference
 * on, other-month slots are retired first, then the current month runs, then the next.
 */
package com.dalrerex.scheduleapp.ui.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dalrerex.scheduleapp.data.dualmonth.DualMonthPreferencesStore
import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.PairedServer
import com.dalrerex.scheduleapp.data.remote.ScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.TokenStore
import com.dalrerex.scheduleapp.data.remote.dto.RevisionDto
import com.dalrerex.scheduleapp.data.remote.dto.toRequestDto
import com.dalrerex.scheduleapp.data.revision.ActiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EffectiveScheduleStore
import com.dalrerex.scheduleapp.data.revision.EmployeeIdentityStore
import com.dalrerex.scheduleapp.data.revision.LocalRevisionStore
import com.dalrerex.scheduleapp.data.revision.ReviewOverlayStore
import com.dalrerex.scheduleapp.data.revision.StoredRevision
import com.dalrerex.scheduleapp.data.rules.RulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ScheduleDataChangeTrigger
import com.dalrerex.scheduleapp.domain.devicestats.DeviceStatsCollector
import com.dalrerex.scheduleapp.domain.revision.ActivateResult
import com.dalrerex.scheduleapp.domain.revision.ActiveSchedule
import com.dalrerex.scheduleapp.domain.revision.EmployeeNameMatchResult
import com.dalrerex.scheduleapp.domain.revision.EmployeeNameMatcher
import com.dalrerex.scheduleapp.domain.revision.LatestScheduleMonthSelector
import com.dalrerex.scheduleapp.domain.revision.MagicOverlayBuilder
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParseResult
import com.dalrerex.scheduleapp.domain.revision.PreparedDataParser
import com.dalrerex.scheduleapp.domain.revision.PreparedEmployeeDto
import com.dalrerex.scheduleapp.domain.revision.PreparedScheduleBlockDto
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloadOutcome
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloader
import com.dalrerex.scheduleapp.domain.revision.VerificationFailure
import java.time.Clock
import java.time.YearMonth
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 관리자가 이름만 넣으면 리비전 적용을 한 번에 끝내는 마법 실행 화면의 ViewModel이다. 리비전 목록 조회 → 대상 월 후보 선택([LatestScheduleMonthSelector]) → [RevisionDownloader]로 검증 저장 → [PreparedDataParser]로 파싱 → [EmployeeNameMatcher]로 본인 찾기 → [MagicOverlayBuilder]로 오버레이 저장 → 활성화를 백그라운드로 차례로 돌리고, 그 진행 상태·결과를 [MagicRosterUiState]로 내보낸다.
 */
class MagicRosterViewModel(
    private val apiClient: ScheduleApiClient,
    private val tokenStore: TokenStore,
    internal val revisionStore: LocalRevisionStore,
    internal val overlayStore: ReviewOverlayStore,
    internal val activeScheduleStore: ActiveScheduleStore,
    private val identityStore: EmployeeIdentityStore,
    internal val effectiveScheduleStore: EffectiveScheduleStore,
    internal val rulesDictionaryStore: RulesDictionaryStore,
    internal val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
    internal val deviceStatsCollector: DeviceStatsCollector,
    // 이중 표시가 켜져 있으면 마법 실행이 이번달과 다음달을 함께 적용한다.
    internal val dualMonthPreferencesStore: DualMonthPreferencesStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {

    /**
     * The name field starts prefilled with the display name of the stored identity, or empty when
     * none is stored; this read happens synchronously while the ViewModel is built.
     */
    private val _state = MutableStateFlow(
        MagicRosterUiState(nameQuery = identityStore.get()?.employeeDisplayName.orEmpty()),
    )
    /**
     * Read-only view for the UI; every stage change in this class goes through `_state.update`.
     */
    val state: StateFlow<MagicRosterUiState> = _state.asStateFlow()

    /** 이름 입력이 바뀌면 이전 결과 안내를 지우고 대기 상태로 되돌린다. */
    fun onNameChanged(value: String) {
        // The typed text is kept as is, untrimmed; trimming happens only when activate() reads it.
        _state.update { it.copy(nameQuery = value, stage = MagicRosterStage.Idle) }
    }

    /** 결과 안내(성공/실패)를 닫고 다시 마법 실행 가능 상태로 돌린다. */
    fun onResultDismissed() {
        // Only the stage changes; nameQuery keeps whatever was typed.
        _state.update { it.copy(stage = MagicRosterStage.Idle) }
    }

    /** 결과 화면의 "수정" 버튼: 대기 상태로 돌려 관리자가 이름을 다시 고칠 수 있게 한다. */
    fun onEditRequested() {
        // Same state change as dismissing the result; the two exist as separate UI actions.
        _state.update { it.copy(stage = MagicRosterStage.Idle) }
    }

    /**
     * "마법 실행"을 시작한다. 이미 진행 중(조회·매칭·활성화)이면 중복 실행하지 않는다.
     */
    fun activate() {
        // Reads a single snapshot; the re-entry guard below checks only its stage.
        val current = _state.value
        // Only these three stages count as busy, so Idle, Success and Failed all allow a new run.
        if (current.stage == MagicRosterStage.FetchingRevision ||
            current.stage == MagicRosterStage.Matching ||
            current.stage == MagicRosterStage.Activating
        ) {
            return
        }
        // The trimmed text is what gets matched, e.g. "  name  " is matched as "name", while the
        // state keeps the untrimmed input.
        val name = current.nameQuery.trim()
        if (name.isEmpty()) {
            fail(MagicRosterMessageKey.NAME_BLANK)
            return
        }
        // A null pairing is detected synchronously, so this failure shows without launching a
        // coroutine.
        val server = tokenStore.read()
        if (server == null) {
            fail(MagicRosterMessageKey.NOT_PAIRED)
            return
        }

        // The stage is set before the coroutine starts, so a second tap arriving at once hits the
        // busy-stage guard.
        _state.update { it.copy(stage = MagicRosterStage.FetchingRevision) }
        viewModelScope.launch {
            val listOutcome = apiClient.listRevisions(server.baseUrl, server.accessToken)
            // Every non-Success outcome goes through toMessage; the run ends there and device
            // stats are not reported.
            if (listOutcome !is ApiOutcome.Success) {
                fail(listOutcome.toMessage())
                return@launch
            }
            // 기기 통계 전송은 결과를 기다리지 않고 따로 보낸다.
            reportDeviceStatsDetached(server)
            // This list is handed unchanged to both the single and dual paths, which each pick
            // their own month candidates from it.
            val revisions = listOutcome.value.revisions

            // 이중 표시가 켜져 있으면 이번달+다음달을, 꺼져 있으면 단일 타깃을 돌린다.
            val dualOn = withContext(ioDispatcher) { loadDualMonthEnabled() }
            // The preference is read once per run on the I/O dispatcher, so toggling it mid-run
            // has no effect on this run.
            if (!dualOn) {
                runSingleTarget(revisions, name, server)
            } else {
                runDualFetch(revisions, name, server)
            }
        }
    }

    /**
     * 현재월(없으면 최신 월)의 후보 리비전들로 단일 타깃을 돌린다.
     */
    private suspend fun runSingleTarget(
        revisions: List<RevisionDto>,
        name: String,
        server: PairedServer,
    ) {
        // Several revisions of the same month can come back; all are tried together by runTarget,
        // which treats more than one matching file as ambiguous.
        val targets = LatestScheduleMonthSelector.selectCurrentOrLatestMonthCandidates(revisions, clock)
        if (targets.isEmpty()) {
            fail(MagicRosterMessageKey.NO_REVISIONS)
            return
        }
        // confirmDayAfterPremise is false here and true on both dual-path targets.
        when (val outcome = runTarget(targets, name, server, confirmDayAfterPremise = false)) {
            is TargetOutcome.Done -> _state.update {
                it.copy(stage = toSuccessStage(outcome))
            }
            is TargetOutcome.Failed -> fail(outcome.message)
        }
    }

    /**
     * 이번달과 다음달을 차례로 돌린다. 이번달 후보가 없으면 단일 타깃으로 넘어간다. 이번달이 실패하면 실패로 끝내고, 다음달만 실패하면 이번달 결과는 살리고 다음달 실패를 함께 알린다.
     */
    private suspend fun runDualFetch(
        revisions: List<RevisionDto>,
        name: String,
        server: PairedServer,
    ) {
        // Both months come from the injected clock; plusMonths rolls December over to January of
        // the following year.
        val realCurrentMonth = YearMonth.now(clock)
        val realNextMonth = realCurrentMonth.plusMonths(1)
        val currentCandidates = LatestScheduleMonthSelector.selectAllForMonth(revisions, realCurrentMonth)
        // This fallback uses the current-or-latest selection with confirmDayAfterPremise false and
        // does not retire any slots.
        if (currentCandidates.isEmpty()) {
            // 이번달 후보가 없으면 단일 타깃 경로로 처리한다.
            runSingleTarget(revisions, name, server)
            return
        }
        // 이번달·다음달이 아닌 활성 슬롯은 먼저 비운다.
        withContext(ioDispatcher) { retireSlotsOutsideCurrentAndNext(realCurrentMonth, realNextMonth) }
        // Failure here ends the whole run with this target's message and the next month is never
        // tried.
        val current = runTarget(currentCandidates, name, server, confirmDayAfterPremise = true)
        val done = when (current) {
            is TargetOutcome.Failed -> {
                fail(current.message)
                return
            }
            is TargetOutcome.Done -> current
        }
        // 다음달 후보가 없으면 이번달 결과만으로 성공을 낸다.
        val nextCandidates = LatestScheduleMonthSelector.selectAllForMonth(revisions, realNextMonth)
        // nextPeriod stays null and nextActivationFailed false, so the result shows the current
        // month only.
        if (nextCandidates.isEmpty()) {
            _state.update { it.copy(stage = toSuccessStage(done)) }
            return
        }
        // The next month only runs after the current month finished with Done.
        when (val next = runTarget(nextCandidates, name, server, confirmDayAfterPremise = true)) {
            is TargetOutcome.Done -> _state.update {
                it.copy(stage = toSuccessStage(done, nextPeriod = next.period))
            }
            // 다음달만 실패하면 이번달 결과는 살리고 다음달 실패를 표시한다.
            is TargetOutcome.Failed -> _state.update {
                // The next month's own failure message is dropped; only the flag reaches the UI.
                it.copy(stage = toSuccessStage(done, nextActivationFailed = true))
            }
        }
    }

    /**
     * 처리된 타깃으로 성공 단계를 만든다. 기간을 읽지 못하면 현재월로 보며, 과거월 확인 경유가 아닌데 현재월도 아니면 마지막 플래그를 켠다.
     */
    private fun toSuccessStage(
        done: TargetOutcome.Done,
        nextPeriod: String? = null,
        nextActivationFailed: Boolean = false,
    ): MagicRosterStage.Success {
        // An unparseable period counts as the current month, which keeps the last flag false.
        val isCurrentMonth = runCatching {
            YearMonth.parse(done.period) == YearMonth.now(clock)
        }.getOrDefault(true)
        // Positional order is display name, period, past-month flag, next period, next-failed
        // flag, then the not-current-month flag; e.g. a latest month picked by the single path
        // that is not the clock's month, activated without past-month confirmation, sets that last
        // flag.
        return MagicRosterStage.Success(
            done.employeeDisplayName,
            done.period,
            done.isPastMonth,
            nextPeriod,
            nextActivationFailed,
            !done.isPastMonth && !isCurrentMonth,
        )
    }

    /**
     * 기간이 이번달도 다음달도 아닌(또는 읽을 수 없는) 활성 스케줄을 활성·유효 스케줄 저장소와 알람 세트에서 모두 지운다.
     */
    private fun retireSlotsOutsideCurrentAndNext(
        realCurrentMonth: YearMonth,
        realNextMonth: YearMonth,
    ) {
        // An unparseable period gives null, which equals neither month, so such slots are retired
        // too.
        val stale = activeScheduleStore.getAll().filter { active ->
            val activePeriod = runCatching { YearMonth.parse(active.period) }.getOrNull()
            activePeriod != realCurrentMonth && activePeriod != realNextMonth
        }
        // Each stale slot is cleared by its (revisionId, employeeId) pair from the active store,
        // the effective store and the alarm set, in that order.
        for (active in stale) {
            activeScheduleStore.clear(active.revisionId, active.employeeId)
            effectiveScheduleStore.clear(active.revisionId, active.employeeId)
            scheduleDataChangeTrigger.retireAlarmSet(active.revisionId, active.employeeId)
        }
    }

    /**
     * 후보 리비전들로 한 타깃을 돌린다. 이미 활성인 일치가 있으면 그대로 확정하고, 아니면 후보마다 다운로드→해시검증→파싱→이름 매칭을 거쳐 찾은 본인으로 오버레이를 저장하고 활성화한다. 이름이 일치하는 파일이 둘 이상이면 모호하여 Failed(AMBIGUOUS_MULTIPLE_FILES)로 거절한다. 성공이면 Done(표시명/원문 period/과거월 확인 경유 여부), 실패면 Failed(메시지)다.
     *
     * @param confirmDayAfterPremise 이중 표시 경로면 true이며, 활성화에 그대로 넘긴다.
     */
    private suspend fun runTarget(
        targets: List<RevisionDto>,
        name: String,
        server: PairedServer,
        confirmDayAfterPremise: Boolean,
    ): TargetOutcome {
        // Reset per target, so on the dual path the stage returns from Activating to
        // FetchingRevision when the next month starts.
        _state.update { it.copy(stage = MagicRosterStage.FetchingRevision) }
        // Every target is checked against local active schedules first; two reusable hits are
        // ambiguous just like two downloaded matches.
        val alreadyActive = targets.mapNotNull { findAlreadyActiveMatch(name, it) }
        if (alreadyActive.size > 1) {
            return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.AMBIGUOUS_MULTIPLE_FILES))
        }
        val active = alreadyActive.singleOrNull()
        // A reused active schedule returns without downloading, saving an overlay, setting
        // identity or regenerating schedules, and isPastMonth is always false here.
        if (active != null) {
            return TargetOutcome.Done(
                employeeDisplayName = active.employeeDisplayName,
                period = active.period,
                isPastMonth = false,
            )
        }

        // Matches are collected across all targets without stopping at the first, so a second
        // matching file can be detected.
        val candidates = ArrayList<MatchedCandidate>()
        for (target in targets) {
            // The supplier returns the pairing currently in the token store, or the one captured
            // at the start of the run when the store reads null.
            val download = withContext(ioDispatcher) {
                RevisionDownloader.download(
                    apiClient,
                    server,
                    target,
                    revisionStore,
                    { tokenStore.read() ?: server },
                )
            }
            // Any non-Stored outcome ends the whole target at once, discarding matches already
            // found in earlier targets.
            val stored = when (download) {
                is RevisionDownloadOutcome.Stored -> download.stored
                is RevisionDownloadOutcome.ApiFailed -> return TargetOutcome.Failed(download.outcome.toMessage())
                is RevisionDownloadOutcome.VerificationFailed -> return TargetOutcome.Failed(MagicRosterMessage(download.reason.toMessageKey()))
                RevisionDownloadOutcome.ManifestMalformed -> return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.INCOMPATIBLE))
                RevisionDownloadOutcome.NetworkException -> return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.NETWORK))
            }

            // Set once per downloaded target, so the stage can alternate between FetchingRevision
            // and Matching across candidates.
            _state.update { it.copy(stage = MagicRosterStage.Matching) }
            // A missing file or a read exception both turn into null and then READ_ERROR.
            val json = withContext(ioDispatcher) {
                revisionStore.jsonFile(stored.revisionId)
                    ?.let { runCatching { it.readText() }.getOrNull() }
            } ?: return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.READ_ERROR))
            // A malformed file aborts the target rather than being skipped like a non-matching
            // one.
            val schedule = when (val parsed = PreparedDataParser.parse(json)) {
                is PreparedDataParseResult.Parsed -> parsed.schedule
                is PreparedDataParseResult.Malformed -> return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.READ_ERROR))
            }

            // NotFound only skips this file; the loop continues with the next target.
            when (val matched = EmployeeNameMatcher.match(name, schedule.employees)) {
                is EmployeeNameMatchResult.Found ->
                    candidates.add(MatchedCandidate(stored, schedule, matched.employee))

                EmployeeNameMatchResult.NotFound -> Unit
            }
        }
        // Two or more files containing the name fail as ambiguous; zero fail as PERSON_NOT_FOUND.
        if (candidates.size > 1) {
            return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.AMBIGUOUS_MULTIPLE_FILES))
        }
        val candidate = candidates.singleOrNull()
            ?: return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.PERSON_NOT_FOUND))
        // Destructuring follows the declaration order of MatchedCandidate.
        val (stored, schedule, employee) = candidate

        // 찾은 직원의 본문을 리비전의 검증된 해시와 묶어 오버레이로 저장한다.
        val overlay = MagicOverlayBuilder.build(
            stored.revisionId,
            stored.pdfSha256.orEmpty(),
            stored.jsonSha256,
            employee,
            schedule.norm,
        ).getOrElse {
            // A failed build result is reported as READ_ERROR, so activation is never attempted.
            return TargetOutcome.Failed(MagicRosterMessage(MagicRosterMessageKey.READ_ERROR))
        }
        // The overlay is saved before activation, so it stays stored even when activation is then
        // refused.
        withContext(ioDispatcher) { overlayStore.save(overlay) }

        _state.update { it.copy(stage = MagicRosterStage.Activating) }
        // Declared var because a past-month confirmation retry may replace it.
        var activateResult = withContext(ioDispatcher) {
            activateTarget(stored, employee, confirmDayAfterPremise)
        }
        // Records whether the retry path was taken; it becomes isPastMonth on Done.
        var viaPastMonthConfirmation = false
        // 과거월이면 확인 경로로 다시 활성화한다.
        if (activateResult is ActivateResult.RequiresConfirmationPastMonth) {
            viaPastMonthConfirmation = true
            // Only one retry is made; if it asks for confirmation again, the else branch below
            // reports NOT_COMPLETE.
            activateResult = withContext(ioDispatcher) {
                activateTargetPastMonthConfirmed(stored, employee, confirmDayAfterPremise)
            }
        }
        // Only Activated sets identity and regenerates schedules; a person-switch request is
        // refused, and every other result counts as incomplete.
        return when (val result = activateResult) {
            is ActivateResult.Activated -> {
                // 매칭된 직원을 본인 식별자로 저장한다.
                identityStore.set(employee.employee_id, employee.display_name_raw)
                withContext(ioDispatcher) {
                    regenerateSchedules(result)
                }
                TargetOutcome.Done(
                    employeeDisplayName = employee.display_name_raw,
                    period = result.activeSchedule.period,
                    isPastMonth = viaPastMonthConfirmation,
                )
            }
            is ActivateResult.RequiresConfirmationPersonSwitch -> TargetOutcome.Failed(
                MagicRosterMessage(MagicRosterMessageKey.PERSON_SWITCH_BLOCKED),
            )
            else -> TargetOutcome.Failed(
                MagicRosterMessage(MagicRosterMessageKey.NOT_COMPLETE),
            )
        }
    }

    /** 같은 리비전·해시로 이미 활성인 스케줄이 있고, 그 파일에서 이름이 같은 직원으로 매칭되면 그 스케줄을 돌려준다. */
    private suspend fun findAlreadyActiveMatch(
        name: String,
        target: RevisionDto,
    ): ActiveSchedule? {
        // A slot is reused only when revision id and both artifact hashes equal those in the
        // listing, and only the first such slot is considered.
        val reusable = withContext(ioDispatcher) {
            activeScheduleStore.getAll().firstOrNull { active ->
                active.revisionId == target.revision_id &&
                    active.pdfSha256 == target.artifacts.pdf.sha256 &&
                    active.jsonSha256 == target.artifacts.json.sha256
            }
        } ?: return null
        // A missing or unreadable local JSON yields null, so the caller falls back to downloading.
        val json = withContext(ioDispatcher) {
            revisionStore.jsonFile(reusable.revisionId)
                ?.let { runCatching { it.readText() }.getOrNull() }
        } ?: return null
        // Parsing the stored JSON again confirms the typed name still resolves to the same
        // employee in that file.
        val parsed = PreparedDataParser.parse(json)
        if (parsed !is PreparedDataParseResult.Parsed) return null
        // takeIf requires the matched employee id to equal the slot's employeeId; a name matching
        // someone else in the file gives null.
        return when (val matched = EmployeeNameMatcher.match(name, parsed.schedule.employees)) {
            is EmployeeNameMatchResult.Found -> reusable.takeIf {
                matched.employee.employee_id == it.employeeId
            }
            else -> null
        }
    }

    /**
     * 기기 통계를 백그라운드(I/O)로 수집해 서버로 보낸다. 결과를 기다리지 않으며, 전송 중 실패는 runCatching으로 무시한다.
     */
    internal fun reportDeviceStatsDetached(server: PairedServer) {
        // Launched as a separate coroutine, so the activation flow never waits for it.
        viewModelScope.launch {
            // Snapshot collection runs outside runCatching; only the report call below is wrapped.
            val snapshot = withContext(ioDispatcher) { collectDeviceStatsSnapshot() }
            // The report's result or exception is discarded; nothing from it reaches the state.
            runCatching {
                apiClient.reportDeviceStats(
                    server.baseUrl,
                    server.accessToken,
                    snapshot.toRequestDto(),
                )
            }
        }
    }

    /**
     * Convenience overload for failures that carry only a key.
     */
    private fun fail(key: MagicRosterMessageKey) {
        fail(MagicRosterMessage(key))
    }

    /**
     * Every failure path ends here, replacing the stage with Failed and leaving nameQuery
     * unchanged.
     */
    private fun fail(message: MagicRosterMessage) {
        _state.update { it.copy(stage = MagicRosterStage.Failed(message)) }
    }

    /**
     * Callers pass only non-Success outcomes; any outcome not listed, including server errors,
     * maps to SERVER_ERROR.
     */
    private fun ApiOutcome<*>.toMessage(): MagicRosterMessage = when (this) {
        ApiOutcome.AuthenticationRequired ->
            MagicRosterMessage(MagicRosterMessageKey.AUTH_REQUIRED)

        // A missing revision is shown as unavailable rather than as a server error.
        ApiOutcome.RevisionNotFound ->
            MagicRosterMessage(MagicRosterMessageKey.UNAVAILABLE)

        is ApiOutcome.RateLimited ->
            MagicRosterMessage(MagicRosterMessageKey.RATE_LIMITED, retryAfterSeconds)

        is ApiOutcome.Network ->
            MagicRosterMessage(MagicRosterMessageKey.NETWORK)

        is ApiOutcome.Malformed ->
            MagicRosterMessage(MagicRosterMessageKey.INCOMPATIBLE)

        else ->
            MagicRosterMessage(MagicRosterMessageKey.SERVER_ERROR)
    }

    /**
     * No else branch, so this expression only compiles while every VerificationFailure constant is
     * mapped here.
     */
    private fun VerificationFailure.toMessageKey(): MagicRosterMessageKey = when (this) {
        VerificationFailure.NOT_PUBLISHED,
        VerificationFailure.VALIDATION_NOT_CLEAN,
        ->
            MagicRosterMessageKey.NOT_PUBLISHED_OR_UNCLEAN

        // Manifest and contract problems share the same message as a malformed download manifest.
        VerificationFailure.MANIFEST_MALFORMED,
        VerificationFailure.MANIFEST_SCHEMA_UNSUPPORTED,
        VerificationFailure.CONTRACT_INCOMPATIBLE,
        ->
            MagicRosterMessageKey.INCOMPATIBLE

        // All hash, size and id mismatches collapse into one integrity message.
        VerificationFailure.PDF_HASH_MISMATCH,
        VerificationFailure.PDF_SIZE_MISMATCH,
        VerificationFailure.JSON_HASH_MISMATCH,
        VerificationFailure.JSON_SIZE_MISMATCH,
        VerificationFailure.REVISION_ID_MISMATCH,
        ->
            MagicRosterMessageKey.INTEGRITY_MISMATCH
    }

    /** apiClient가 AutoCloseable이면 ViewModel 정리 시 닫는다. */
    override fun onCleared() {
        (apiClient as? AutoCloseable)?.close()
    }

    /** 이름이 일치한 후보 하나: 저장된 리비전, 파싱된 스케줄, 매칭된 직원. */
    private data class MatchedCandidate(
        val stored: StoredRevision,
        val schedule: PreparedScheduleBlockDto,
        val employee: PreparedEmployeeDto,
    )

    /** 한 타깃 처리 결과다. Done은 표시명/원문 period/과거월 확인 경유 여부를, Failed는 표시 안내 메시지([MagicRosterMessage])를 싣는다. */
    private sealed interface TargetOutcome {
        /**
         * period is the raw text; toSuccessStage parses it and tolerates a failure.
         */
        data class Done(
            val employeeDisplayName: String,
            val period: String,
            val isPastMonth: Boolean,
        ) : TargetOutcome

        /**
         * Carries a ready message so callers can pass it straight to fail().
         */
        data class Failed(val message: MagicRosterMessage) : TargetOutcome
    }

    /**
     * The dispatcher and clock are not passed, so instances from this factory use Dispatchers.IO
     * and the system default zone clock.
     */
    class Factory(
        private val apiClient: ScheduleApiClient,
        private val tokenStore: TokenStore,
        private val revisionStore: LocalRevisionStore,
        private val overlayStore: ReviewOverlayStore,
        private val activeScheduleStore: ActiveScheduleStore,
        private val identityStore: EmployeeIdentityStore,
        private val effectiveScheduleStore: EffectiveScheduleStore,
        private val rulesDictionaryStore: RulesDictionaryStore,
        private val scheduleDataChangeTrigger: ScheduleDataChangeTrigger,
        private val deviceStatsCollector: DeviceStatsCollector,
        private val dualMonthPreferencesStore: DualMonthPreferencesStore,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and the new ViewModel is cast to T unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            MagicRosterViewModel(
                apiClient,
                tokenStore,
                revisionStore,
                overlayStore,
                activeScheduleStore,
                identityStore,
                effectiveScheduleStore,
                rulesDictionaryStore,
                scheduleDataChangeTrigger,
                deviceStatsCollector,
                dualMonthPreferencesStore,
            ) as T
    }
}
