package com.dalrerex.scheduleapp.data.rules

import com.dalrerex.scheduleapp.domain.rules.RulesDictionary
import com.dalrerex.scheduleapp.domain.rules.SeedRulesDictionary
import com.dalrerex.scheduleapp.domain.rules.withoutBareNumericEntries
import com.dalrerex.scheduleapp.domain.rules.withoutFixedOffEntries
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persists the rules dictionary as JSON. If the file is missing or unreadable,
 * the [SeedRulesDictionary] is returned (and persisted, so the file exists
 * afterwards).
 */
class FileRulesDictionaryStore(
    private val file: File,
) : RulesDictionaryStore {

    /**
     * Unknown JSON keys are ignored, so a file with extra fields still loads rather than being
     * replaced by the seed.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun get(): RulesDictionary {
        val existing = if (file.isFile) {
            // A read or parse failure gives null, which replaces the existing file with the seed.
            runCatching { json.decodeFromString(RulesDictionary.serializer(), file.readText()) }.getOrNull()
        } else {
            null
        }
        // The seed is written once here, and again below if cleaning changes it.
        val loaded = existing ?: SeedRulesDictionary.build().also { persist(it) }
        // Strip bare-numeric entries and fixed-OFF entries; persist the cleaned
        // dictionary whenever that changed anything.
        val cleaned = loaded.withoutBareNumericEntries().withoutFixedOffEntries()
        // This is an identity check, not equality: the file is rewritten only when cleaning
        // returned a different instance.
        if (cleaned !== loaded) persist(cleaned)
        return cleaned
    }

    override fun set(dictionary: RulesDictionary) {
        persist(dictionary)
    }

    private fun persist(dictionary: RulesDictionary) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(RulesDictionary.serializer(), dictionary))
    }
}
