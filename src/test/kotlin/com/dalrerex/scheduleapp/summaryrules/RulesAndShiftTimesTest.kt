/*
 * Covers how FileRulesDictionaryStore seeds and cleans the dictionary on read. It also covers how
 * applyTimeOverride results reach ShiftTimes.resolveInterval for a bare number, a named code and a
 * linked alias, and the default interval taken from the anchors.
 */
package com.dalrerex.scheduleapp.summaryrules

import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.domain.alarms.ShiftTypeAnchors
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RuleValue
import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.rules.applyTimeOverride
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.domain.shift.ShiftTimes
import java.io.File
import java.nio.file.Files
import java.time.LocalTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RulesAndShiftTimesTest {

    @Test
    fun dictionaryStoreSeedsLinkedCodesAndStripsNumberAndFixedOffEntries() {
        val file = File(Files.createTempDirectory("rules").toFile(), "rules_dictionary.json")
        val seeded = FileRulesDictionaryStore(file).get()
        // The seeded linked alias follows its target.
        assertEquals(ResolvedValue.Hours(11.5, ShiftType.NIGHT), resolveCode("TTP*N", seeded))

        // Adds a rule keyed by a bare number, a VAC rule, and a number among the undefined codes.
        // These are the entries the store is expected to strip on read.
        val dirty = seeded.copy(
            rules = seeded.rules + ("8" to StoredRule.Exact(RuleValue.Off, null)) + ("VAC" to StoredRule.Exact(RuleValue.Hours(8.0), ShiftType.DAY)),
            undefinedCodes = setOf("4", "XY"),
        )
        // The file is written directly, bypassing the store, so the next read has to do the
        // cleaning.
        file.writeText(Json.encodeToString(RulesDictionary.serializer(), dirty))
        val cleaned = FileRulesDictionaryStore(file).get()
        assertFalse("8" in cleaned.rules)
        assertFalse("VAC" in cleaned.rules)
        assertEquals(setOf("XY"), cleaned.undefinedCodes)
        // The cleaned dictionary must also have been written back, because the file decodes to the
        // same value.
        assertEquals(cleaned, Json.decodeFromString(RulesDictionary.serializer(), file.readText()))
    }

    @Test
    fun timeOverridesReachTheShiftIntervalForNumbersNamedAndLinkedCodes() {
        val dictionary = FileRulesDictionaryStore(File(Files.createTempDirectory("rules").toFile(), "r.json")).get()
        val anchors = ShiftTypeAnchors()
        // applyTimeOverride returns a new dictionary and new numeric overrides. Both are
        // reassigned, so each later call builds on the earlier ones.
        var (dict, numeric) = applyTimeOverride("8", dictionary, NumericTimeOverrides(), "06:00", "14:30")
        val eight = ShiftTimes.resolveInterval("8", dict, numeric, anchors)!!
        assertEquals(LocalTime.of(6, 0) to LocalTime.of(14, 30), eight.start to eight.end)

        // The end time 07:00 is earlier than the start time 19:00, which makes this an overnight
        // shift.
        applyTimeOverride("N", dict, numeric, "19:00", "07:00").let { dict = it.first; numeric = it.second }
        val night = ShiftTimes.resolveInterval("N", dict, numeric, anchors)!!
        assertEquals(LocalTime.of(19, 0) to LocalTime.of(7, 0), night.start to night.end)
        // The linked alias without its own override uses its target's times.
        val linked = ShiftTimes.resolveInterval("TTP*N", dict, numeric, anchors)!!
        assertEquals(LocalTime.of(19, 0) to LocalTime.of(7, 0), linked.start to linked.end)
        // Without overrides the anchor starts the shift and the end is start + hours + 30 min.
        val day = ShiftTimes.resolveInterval("D", dict, numeric, anchors)!!
        // The default anchor starts D at 08:00, and 20:30 minus the added 30 minutes means D
        // carries 12 hours.
        assertEquals(LocalTime.of(8, 0) to LocalTime.of(20, 30), day.start to day.end)
        // Across midnight, 19:00 to 07:00 counts as 720 minutes, not a negative span.
        assertEquals(12 * 60L, ShiftTimes.elapsedMinutes(night.start, night.end))
    }
}
