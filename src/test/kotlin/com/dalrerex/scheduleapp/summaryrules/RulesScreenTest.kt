/*
 * Drives RulesScreen through a compose rule and checks every edit by reading the file stores in
 * ScheduleFixtures.filesDir. The edits covered are defining an undefined code, reshowing the tab
 * after an outside change, editing a linked alias, start and end overrides, holidays, and Toolbox
 * network settings. Stores are opened anew on each access, so the asserts read what reached disk.
 */
package com.dalrerex.scheduleapp.summaryrules

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalrerex.scheduleapp.data.holidays.FilePublicHolidaysStore
import com.dalrerex.scheduleapp.data.revision.FileRevisionStore
import com.dalrerex.scheduleapp.data.rules.FileNumericTimeOverridesStore
import com.dalrerex.scheduleapp.data.rules.FileRulesDictionaryStore
import com.dalrerex.scheduleapp.data.toolbox.FileToolboxNetworkSettingsStore
import com.dalrerex.scheduleapp.domain.holidays.dates
import com.dalrerex.scheduleapp.domain.rules.NumericTimeOverrides
import com.dalrerex.scheduleapp.domain.rules.ResolvedValue
import com.dalrerex.scheduleapp.domain.rules.RuleValue
import com.dalrerex.scheduleapp.domain.rules.ShiftType
import com.dalrerex.scheduleapp.domain.rules.StoredRule
import com.dalrerex.scheduleapp.domain.rules.TimeOverride
import com.dalrerex.scheduleapp.domain.rules.resolveCode
import com.dalrerex.scheduleapp.ui.rules.RulesScreen
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Both getters run on every access, so each use reads the files as they are at that moment.
     */
    private val filesDir get() = ScheduleFixtures.filesDir
    private val rulesStore get() = FileRulesDictionaryStore(File(filesDir, "rules_dictionary.json"))

    /**
     * Scrolling first lets the test click items that lie below the visible part of the screen.
     */
    private fun click(node: SemanticsNodeInteraction) = node.performScrollTo().performClick()

    /**
     * hasText matches both the label and the text already typed, so the argument can be either.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun definingAnUndefinedCodeChangesItsCountAndRearmsAlarms() {
        val today = LocalDate.now()
        // Activates a schedule for the current month with "QQ" on today's date, then marks QQ as
        // undefined so that it appears under codes needing a rule.
        val active = ScheduleFixtures.activate(YearMonth.from(today), mapOf(today.dayOfMonth to "QQ"))
        rulesStore.set(rulesStore.get().copy(undefinedCodes = setOf("QQ")))
        rule.setContent { RulesScreen() }

        click(rule.onNodeWithText("Codes that need a rule"))
        rule.onNodeWithText("Undefined").assertExists()
        click(rule.onNodeWithText("DAY"))
        // The comma decimal in "7,5" has to be read as 7.5 hours.
        field("0").performTextReplacement("7,5")
        click(rule.onNodeWithText("OK"))
        // Lets the save and the work that follows it finish before the stores are read.
        rule.waitForIdle()

        assertEquals(ResolvedValue.Hours(7.5, ShiftType.DAY), resolveCode("QQ", rulesStore.get()))
        // Today's entry in the active schedule's alarm set shows that alarms were set up again
        // once QQ had a rule.
        assertTrue(ScheduleFixtures.alarmSet(active)!!.alarms.containsKey(today.toString()))
    }

    @Test
    fun codesStoredWhileTheTabIsAwayShowWhenItIsShownAgain() {
        // Toggling shown removes RulesScreen from the composition and then adds it back.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) RulesScreen() }
        click(rule.onNodeWithText("Codes that need a rule"))
        rule.onNodeWithText("QQ").assertDoesNotExist()
        shown = false
        rule.waitForIdle()
        // The store changes while no screen is showing, so the screen has to read it again when it
        // returns.
        rulesStore.set(rulesStore.get().copy(undefinedCodes = setOf("QQ")))
        shown = true
        rule.onNodeWithText("QQ").assertExists()
    }

    @Test
    fun linkedCodeCanBeMadeIndependentOverriddenAndResetToLinked() {
        rule.setContent { RulesScreen() }
        click(rule.onNodeWithText("Linked codes"))
        click(rule.onNodeWithText("TTP*N"))
        click(rule.onNodeWithText("Edit"))
        rule.waitForIdle()
        // Edit copies the target's 11.5 hours into the alias's own override.
        assertEquals(RuleValue.Hours(11.5), (rulesStore.get().rules["TTP*N"] as StoredRule.LinkedAlias).override)

        click(rule.onNodeWithText("DAY"))
        field("0").performTextReplacement("9")
        click(rule.onAllNodesWithText("OK")[0])
        rule.waitForIdle()
        assertEquals(ResolvedValue.Hours(9.0, ShiftType.DAY), resolveCode("TTP*N", rulesStore.get()))

        // Resetting sets the override back to null, so the alias again follows its target's NIGHT
        // 11.5 hours.
        click(rule.onNodeWithText("Reset to linked"))
        rule.waitForIdle()
        assertNull((rulesStore.get().rules["TTP*N"] as StoredRule.LinkedAlias).override)
        assertEquals(ResolvedValue.Hours(11.5, ShiftType.NIGHT), resolveCode("TTP*N", rulesStore.get()))
    }

    @Test
    fun startAndEndTimesAreOverriddenForANamedCodeAndABareNumber() {
        // seenCodes containing "8" makes that number appear in the numeric codes list.
        FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json"))
            .set(NumericTimeOverrides(seenCodes = setOf("8")))
        rule.setContent { RulesScreen() }

        click(rule.onNodeWithText("Codes"))
        click(rule.onNodeWithText("LD"))
        field("Start").performTextReplacement("06:00")
        field("End").performTextReplacement("18:30")
        click(rule.onAllNodesWithText("OK")[1])
        rule.waitForIdle()
        val ld = rulesStore.get().rules["LD"] as StoredRule.Exact
        assertEquals("06:00" to "18:30", ld.startOverride to ld.endOverride)
        click(rule.onNodeWithText("Codes"))

        click(rule.onNodeWithText("Numeric codes"))
        click(rule.onNodeWithText("8"))
        field("Start").performTextReplacement("07:00")
        field("End").performTextReplacement("15:30")
        click(rule.onNodeWithText("OK"))
        rule.waitForIdle()
        // Numeric overrides are saved in their own file, not in the rules dictionary.
        assertEquals(
            TimeOverride("07:00", "15:30"),
            FileNumericTimeOverridesStore(File(filesDir, "numeric_time_overrides.json")).get().overrides["8"],
        )
    }

    @Test
    fun holidaysAreAddedRemovedAndResetToDefault() {
        val holidaysStore = FilePublicHolidaysStore(
            File(filesDir, "public_holidays.json"),
            FileRevisionStore(File(filesDir, "revision_store")),
        )
        // New Year's Day of the current year is expected among the defaults.
        val newYear = LocalDate.of(LocalDate.now().year, 1, 1)
        rule.setContent { RulesScreen() }
        click(rule.onNodeWithText("Public holidays"))

        // A year-2000 date sorts ahead of every default of the current year.
        field("Date (yyyy-mm-dd)").performTextReplacement("2000-01-05")
        field("Holiday name").performTextReplacement("Team day")
        click(rule.onNodeWithContentDescription("Add holiday"))
        rule.waitForIdle()
        assertTrue(LocalDate.of(2000, 1, 5) in holidaysStore.get().dates())

        // The list is sorted by date: the added day first, then this year's New Year's Day.
        click(rule.onAllNodesWithContentDescription("Delete holiday")[0])
        // After the first deletion the list moves up, so index 0 now points at New Year's Day.
        click(rule.onAllNodesWithContentDescription("Delete holiday")[0])
        rule.waitForIdle()
        assertFalse(LocalDate.of(2000, 1, 5) in holidaysStore.get().dates())
        assertFalse(newYear in holidaysStore.get().dates())

        // Reset must bring back the default that was deleted.
        click(rule.onNodeWithText("Reset to default"))
        rule.waitForIdle()
        assertTrue(newYear in holidaysStore.get().dates())
    }

    @Test
    fun toolboxNetworkSettingsAreSavedWhereTheToolboxReadsThem() {
        rule.setContent { RulesScreen() }
        click(rule.onNodeWithText("Toolbox network"))
        field("Required Wi-Fi name (SSID)").performTextReplacement("Crew WiFi")
        field("Required URL").performTextReplacement("http://127.0.0.1:8080/")
        click(rule.onNodeWithText("Save"))
        rule.waitForIdle()
        // A separate FileToolboxNetworkSettingsStore on its own file reads back the values that
        // the screen saved.
        val saved = FileToolboxNetworkSettingsStore(File(filesDir, "toolbox_network_settings.json")).get()
        assertEquals("Crew WiFi" to "http://127.0.0.1:8080/", saved.requiredSsid to saved.requiredUrl)
    }
}
