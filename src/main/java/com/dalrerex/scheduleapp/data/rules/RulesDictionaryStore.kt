package com.dalrerex.scheduleapp.data.rules

import com.dalrerex.scheduleapp.domain.rules.RulesDictionary

/**
 * Persists the on-device rules dictionary.
 */
interface RulesDictionaryStore {
    /**
     * Reading may write the file: the file store persists a seeded or cleaned dictionary.
     */
    fun get(): RulesDictionary
    fun set(dictionary: RulesDictionary)
}
