package com.dalrerex.scheduleapp.data.remote

import com.dalrerex.scheduleapp.data.remote.dto.DeviceStatsRequestDto
import com.dalrerex.scheduleapp.data.remote.dto.PairResponseDto
import com.dalrerex.scheduleapp.data.remote.dto.RevisionListResponseDto
import java.io.File

/**
 * Client for the schedule server. Every method takes an explicit
 * [ServerBaseUrl] (and, once paired, a token) — there's no shared
 * "current server" state here.
 */
interface ScheduleApiClient {
    /**
     * pair is the only call without a token; the rest need the token obtained once paired.
     */
    suspend fun pair(
        baseUrl: ServerBaseUrl,
        pairingCode: String,
        deviceLabel: String,
    ): ApiOutcome<PairResponseDto>

    suspend fun listRevisions(
        baseUrl: ServerBaseUrl,
        token: String,
    ): ApiOutcome<RevisionListResponseDto>

    suspend fun downloadText(
        baseUrl: ServerBaseUrl,
        token: String,
        relativePath: String,
    ): ApiOutcome<String>

    /**
     * Writes the body into dest rather than returning it in memory, unlike downloadText.
     */
    suspend fun downloadToFile(
        baseUrl: ServerBaseUrl,
        token: String,
        relativePath: String,
        dest: File,
    ): ApiOutcome<DownloadResult>

    /**
     * Unit outcome: the caller learns only whether the report succeeded.
     */
    suspend fun reportDeviceStats(
        baseUrl: ServerBaseUrl,
        token: String,
        stats: DeviceStatsRequestDto,
    ): ApiOutcome<Unit>
}
