/*
 * Keeps confirmed checks, keyed by shift date, as JSON in one file. It also reads a separate
 * server-state file whose effective confirmations are laid over the local map only when get is
 * called. get marks those entries SERVER_VERIFIED in memory, while reconcileFromServer writes
 * similar entries into the local file as SERVER_RECONCILED. In both paths hasPhoto and photoUri
 * come from the local entry. Every change reads the local file, edits the map and rewrites the
 * whole file, and a missing or undecodable file counts as empty.
 */
package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCheckSource
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedCheck
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxConfirmedChecks
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerEffectiveConfirmation
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerState

import java.io.File

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Lokal historik sparas i en egen fil. Serverns bekräftelser läggs ovanpå den lokala
 * historiken vid läsning, medan lokalt bifogade foton behålls.
 */
class FileToolboxConfirmedCheckStore(
    private val file: File,
    private val serverStateFile: File = File(file.parentFile, "toolbox_server_state.json")
) : ToolboxConfirmedCheckStore {
    /**
     * ignoreUnknownKeys lets files that contain extra fields still decode instead of falling back
     * to empty.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): ToolboxConfirmedChecks {
        val local = getLocal()
        val serverState = readServerState()
        // With no server confirmations the local history is returned as is, with no copy made.
        if (serverState.effectiveConfirmations.isEmpty()) return local

        val result = local.checks.toMutableMap()
        // Going through the list in reverse means the earliest entry for a shift date is written
        // last and wins: [A(d), B(d)] handles B, then A, and ends with A.
        serverState.effectiveConfirmations.asReversed().forEach { confirmation ->
            val shiftDate = confirmation.shiftDate
            // A server entry that yields no epoch millis is skipped, so the local entry for that
            // date, if any, stays.
            val confirmedAt = confirmation.serverEntry.epochMillis() ?: return@forEach
            // Photo fields are read from the local map, not from result, so duplicate server
            // entries cannot pass a photo between them.
            val existing = local.checks[shiftDate]
            result[shiftDate] = ToolboxConfirmedCheck(
                date = shiftDate,
                confirmedAtEpochMillis = confirmedAt,
                hasPhoto = existing?.hasPhoto ?: false,
                photoUri = existing?.photoUri,
                source = ToolboxCheckSource.SERVER_VERIFIED,
                fullName = confirmation.serverEntry.fullName
            )
        }
        return ToolboxConfirmedChecks(result)
    }

    override fun getLocal(): ToolboxConfirmedChecks {
        if (!file.isFile) return ToolboxConfirmedChecks()
        // Corrupt or incompatible JSON gives an empty set instead of throwing.
        return runCatching { json.decodeFromString<ToolboxConfirmedChecks>(file.readText()) }
            .getOrDefault(ToolboxConfirmedChecks())
    }

    override fun recordChecked(date: String, confirmedAtEpochMillis: Long) {
        val current = getLocal()
        // Replaces any existing entry for the date as a whole, so fields not passed here take the
        // class defaults.
        write(
            current.copy(
                checks = current.checks + (
                    date to ToolboxConfirmedCheck(
                        date = date,
                        confirmedAtEpochMillis = confirmedAtEpochMillis,
                        source = ToolboxCheckSource.LOCAL_BUTTON
                    )
                    )
            )
        )
    }

    override fun attachPhoto(date: String, photoUri: String) {
        val current = getLocal()
        // A local entry is preferred. If only the merged server view has the date, that entry is
        // copied into the local file as SERVER_RECONCILED. If neither has it, the photo is dropped
        // and nothing is written.
        val check = current.checks[date] ?: get().checks[date]?.copy(
            source = ToolboxCheckSource.SERVER_RECONCILED
        ) ?: return
        write(
            current.copy(
                checks = current.checks + (
                    date to check.copy(
                        hasPhoto = true,
                        photoUri = photoUri
                    )
                    )
            )
        )
    }

    override fun delete(date: String) {
        val current = getLocal()
        // An unknown date causes no write.
        if (date !in current.checks) return
        write(current.copy(checks = current.checks - date))
    }

    override fun purgeOlderThan(cutoffEpochMillis: Long) {
        val current = getLocal()
        val filtered = current.checks.filterValues {
            it.confirmedAtEpochMillis >= cutoffEpochMillis
        }
        // If nothing was removed the file is not rewritten; entries confirmed exactly at the
        // cutoff are kept.
        if (filtered.size == current.checks.size) return
        write(current.copy(checks = filtered))
    }

    override fun reconcileFromServer(entries: List<ToolboxServerEffectiveConfirmation>) {
        val local = getLocal().checks.toMutableMap()
        entries.asReversed().forEach { confirmation ->
            val shiftDate = confirmation.shiftDate
            val confirmedAt = confirmation.serverEntry.epochMillis() ?: return@forEach
            val existing = local[shiftDate]
            local[shiftDate] = ToolboxConfirmedCheck(
                date = shiftDate,
                confirmedAtEpochMillis = confirmedAt,
                hasPhoto = existing?.hasPhoto ?: false,
                photoUri = existing?.photoUri,
                source = ToolboxCheckSource.SERVER_RECONCILED,
                fullName = confirmation.serverEntry.fullName
            )
        }
        // Builds a new container from the map instead of copying the current one.
        write(ToolboxConfirmedChecks(local))
    }

    private fun readServerState(): ToolboxServerState {
        if (!serverStateFile.isFile) return ToolboxServerState()
        return runCatching {
            json.decodeFromString<ToolboxServerState>(serverStateFile.readText())
        }.getOrDefault(ToolboxServerState())
    }

    private fun write(checks: ToolboxConfirmedChecks) {
        // Creates missing parent directories; writeText then replaces the whole file.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(checks))
    }
}
