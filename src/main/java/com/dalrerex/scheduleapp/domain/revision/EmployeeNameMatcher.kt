/*
 * Matches a free-text employee name against prepared employees by normalizing each name into
 * lowercase tokens and comparing token lists with an edit-distance tolerance that grows with token
 * length. match accepts only a unique hit, and namesMatch compares two raw names directly. Both go
 * through fuzzyMatches, which tries token reorderings and hands each alignment to
 * pairwiseWithinThreshold for per-token levenshtein checks. The object holds no state beyond its
 * constants.
 */
package com.dalrerex.scheduleapp.domain.revision

import java.text.Normalizer

object EmployeeNameMatcher {

    fun match(query: String, employees: List<PreparedEmployeeDto>): EmployeeNameMatchResult {
        val queryTokens = tokenize(query)
        if (queryTokens.isEmpty()) return EmployeeNameMatchResult.NotFound

        val candidates = employees.filter { employee ->
            val candidateTokens = tokenize(employee.display_name_raw)
            fuzzyMatches(queryTokens, candidateTokens)
        }
        // Zero hits and several hits both return NotFound, so an ambiguous query never picks one
        // employee arbitrarily.
        return if (candidates.size == 1) {
            EmployeeNameMatchResult.Found(candidates.single())
        } else {
            EmployeeNameMatchResult.NotFound
        }
    }

    fun namesMatch(a: String, b: String): Boolean {
        val aTokens = tokenize(a)
        val bTokens = tokenize(b)
        // A name that tokenizes to nothing, such as one made only of punctuation, never matches,
        // even when both sides are empty.
        if (aTokens.isEmpty() || bTokens.isEmpty()) return false
        return fuzzyMatches(aTokens, bTokens)
    }

    private fun fuzzyMatches(queryTokens: List<String>, candidateTokens: List<String>): Boolean {
        // Token counts must be equal, so a name with an extra middle name never matches its
        // shorter form.
        if (queryTokens.isEmpty() || queryTokens.size != candidateTokens.size) return false

        // Token order may differ between two spellings of the same name.
        //
        // Small groups (<= 4 tokens): try every ordering of the candidate tokens and accept
        // if any one lines up pairwise within the fuzzy threshold.
        // Larger groups: compare both token lists sorted, instead of every permutation.
        if (queryTokens.size <= EXHAUSTIVE_PERMUTATION_TOKEN_LIMIT) {
            // At most 4! = 24 orderings are tried, and the lazy sequence stops generating at the
            // first match.
            for (perm in candidateTokens.permutations()) {
                if (pairwiseWithinThreshold(queryTokens, perm)) return true
            }
            return false
        }

        // Sorting pairs tokens by alphabetical position: "smith john" against "jon smyth" pairs
        // john with jon and smith with smyth.
        val qSorted = queryTokens.sorted()
        val cSorted = candidateTokens.sorted()
        return pairwiseWithinThreshold(qSorted, cSorted)
    }

    private fun pairwiseWithinThreshold(queryTokens: List<String>, candidateTokens: List<String>): Boolean {
        for (i in queryTokens.indices) {
            val q = queryTokens[i]
            val c = candidateTokens[i]
            // The longer token sets the limit: "ann" against "anne" has length 4, so one edit is
            // allowed and distance 1 passes; "al" against "ali" has length 3, so it must match
            // exactly.
            val threshold = thresholdFor(maxOf(q.length, c.length))
            if (levenshtein(q, c) > threshold) return false
        }
        return true
    }

    private fun tokenize(name: String): List<String> {
        // "Smith-Jones, J." becomes smith, jones, j: commas and periods are dropped and the hyphen
        // splits tokens.
        return Normalizer.normalize(name, Normalizer.Form.NFKC)
            .lowercase()
            .replace(Regex("[.,]"), "")
            .replace('-', ' ')
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
    }

    private fun <T> List<T>.permutations(): Sequence<List<T>> = sequence {
        if (isEmpty()) {
            yield(emptyList())
            return@sequence
        }
        for (i in indices) {
            val rest = toMutableList()
            rest.removeAt(i)
            for (tail in rest.permutations()) {
                yield(listOf(this@permutations[i]) + tail)
            }
        }
    }

    private fun levenshtein(a: String, b: String): Int {
        // dp[i][j] holds the edit distance between the first i chars of a and the first j chars of
        // b.
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                dp[i][j] = if (a[i - 1] == b[j - 1]) {
                    dp[i - 1][j - 1]
                } else {
                    1 + minOf(dp[i - 1][j], dp[i][j - 1], dp[i - 1][j - 1])
                }
            }
        }
        return dp[a.length][b.length]
    }

    /**
     * Lengths up to 3 must match exactly, lengths 4 to 6 allow one edit, and 7 or more allow two.
     */
    private fun thresholdFor(tokenLength: Int): Int = when {
        tokenLength <= EXACT_MAX_LENGTH -> EXACT_MAX_LENGTH_DISTANCE
        tokenLength <= MEDIUM_MAX_LENGTH -> MEDIUM_MAX_LENGTH_DISTANCE
        else -> LONG_LENGTH_DISTANCE
    }

    private const val EXACT_MAX_LENGTH = 3
    private const val MEDIUM_MAX_LENGTH = 6
    private const val EXACT_MAX_LENGTH_DISTANCE = 0
    private const val MEDIUM_MAX_LENGTH_DISTANCE = 1
    private const val LONG_LENGTH_DISTANCE = 2

    private const val EXHAUSTIVE_PERMUTATION_TOKEN_LIMIT = 4
}
