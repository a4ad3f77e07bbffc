/*
 * Decodes a top-level prepared-schedule JSON text, returns only its schedule block, and turns any
 * thrown error into Malformed instead.
 */
package com.dalrerex.scheduleapp.domain.revision

import kotlinx.serialization.json.Json

/**
 * [PreparedScheduleDto] のトップレベル JSON 文字列を [PreparedDataParseResult] に変換する。
 * 失敗時は例外を投げず [PreparedDataParseResult.Malformed] を返す。
 */
object PreparedDataParser {

    private val json = Json {
        // Extra keys are skipped, but isLenient=false still rejects unquoted or otherwise
        // non-standard JSON.
        ignoreUnknownKeys = true
        isLenient = false
    }

    fun parse(text: String): PreparedDataParseResult = try {
        val doc = json.decodeFromString(PreparedScheduleDto.serializer(), text)
        PreparedDataParseResult.Parsed(doc.schedule)
    } catch (e: Throwable) {
        PreparedDataParseResult.Malformed(e.message ?: "unparseable prepared data")
    }
}
