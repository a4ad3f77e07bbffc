package com.dalrerex.scheduleapp.domain.revision

import com.dalrerex.scheduleapp.data.remote.dto.RevisionDto
import java.time.Clock
import java.time.YearMonth

/**
 * `schedule_month` = `yyyy-MM` 기준으로 리비전을 고른다.
 */
object LatestScheduleMonthSelector {
    /** `schedule_month` 문자열 기준 **최신** 리비전 하나. */
    fun select(revisions: List<RevisionDto>): RevisionDto? =
        revisions
            .filter { it.schedule_month != null }
            .maxByOrNull { it.schedule_month!! }

    /**
     * 앱 시계 기준 **오늘이 속한 달**의 리비전이 목록에 있으면 최우선 선택한다.
     *
     * - 이번 달 리비전이 있으면: 그 하나
     * - 이번 달이 없고 "미래 월" 리비전이 있으면: 그중 **가장 가까운 한 달**
     * - 그 외: [select] (목록 전체 기준 최신 월)
     */
    fun selectCurrentOrLatest(revisions: List<RevisionDto>, clock: Clock): RevisionDto? {
        val todayMonth = YearMonth.now(clock)
        val current = selectForMonth(revisions, todayMonth)
        if (current != null) return current

        val future = revisions
            .mapNotNull { r ->
                val ym = r.schedule_month ?: return@mapNotNull null
                // Unparseable month strings are dropped instead of throwing.
                val parsed = runCatching { YearMonth.parse(ym) }.getOrNull() ?: return@mapNotNull null
                if (parsed <= todayMonth) return@mapNotNull null
                parsed to r
            }
        // Picks the earliest month after today. Among revisions of that month, minByOrNull keeps
        // the first in list order.
        val nearest = future.minByOrNull { it.first }
        if (nearest != null) return nearest.second
        // Compares raw strings, which orders "yyyy-MM" correctly because both fields are
        // zero-padded.
        return select(revisions)
    }

    /**
     * Matches the exact text of YearMonth.toString(), e.g. "2024-03", so a stored "2024-3" never
     * matches. With several revisions in the month, the first in list order wins.
     */
    fun selectForMonth(revisions: List<RevisionDto>, month: YearMonth): RevisionDto? =
        revisions.firstOrNull { it.schedule_month == month.toString() }

    /** 해당 `yyyy-MM` 에 속한 모든 리비전(여러 개 가능). */
    fun selectAllForMonth(revisions: List<RevisionDto>, month: YearMonth): List<RevisionDto> =
        revisions.filter { it.schedule_month == month.toString() }

    /**
     * **이번 달 우선** 후보 월의 리비전 목록.
     * [selectCurrentOrLatest] 와 같은 달·폴백 규칙으로 달을 고르되, 그 월의 **전체 리비전**을 모은다.
     */
    fun selectCurrentOrLatestMonthCandidates(revisions: List<RevisionDto>, clock: Clock): List<RevisionDto> {
        val todayMonth = YearMonth.now(clock)
        val thisOnly = selectAllForMonth(revisions, todayMonth)
        if (thisOnly.isNotEmpty()) return thisOnly
        val nearestFutureMonth = revisions.mapNotNull { r ->
            val ym = r.schedule_month ?: return@mapNotNull null
            val parsed = runCatching { YearMonth.parse(ym) }.getOrNull() ?: return@mapNotNull null
            if (parsed <= todayMonth) return@mapNotNull null
            parsed
        }.minOrNull()
        if (nearestFutureMonth != null) return selectAllForMonth(revisions, nearestFutureMonth)
        // Only parseable months count here, so an unparseable string is never chosen as the latest
        // month.
        val latestMonth = revisions.mapNotNull { r ->
            val ym = r.schedule_month ?: return@mapNotNull null
            runCatching { YearMonth.parse(ym) }.getOrNull()
        }.maxOrNull()
        if (latestMonth != null) return selectAllForMonth(revisions, latestMonth)
        // Reached when no revision has a parseable schedule_month.
        return emptyList()
    }
}
