package com.dalrerex.scheduleapp.domain.revision

/**
 * 読み取り済みデータを [PreparedScheduleBlockDto] に復元した結果。
 */
sealed interface PreparedDataParseResult {
    /** JSON から所属ブロックを取り出せた。 */
    data class Parsed(val schedule: PreparedScheduleBlockDto) : PreparedDataParseResult

    /** 所属ブロック列自体が読めない（JSON 不正、必須フィールド欠落など）。 */
    data class Malformed(val reason: String) : PreparedDataParseResult
}
