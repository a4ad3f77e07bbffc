package com.dalrerex.scheduleapp.data.remote

/**
 * A normalized schedule server origin: `https://`, a bare hostname plus
 * optional port — never a path, query, fragment, or credentials. [parse] is
 * the only way to create one.
 */
class ServerBaseUrl private constructor(val origin: String) {
    /** Resolves a server-relative path against this origin. */
    fun resolve(path: String): String {
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        return "$origin$normalizedPath"
    }

    override fun equals(other: Any?): Boolean = other is ServerBaseUrl && other.origin == origin

    override fun hashCode(): Int = origin.hashCode()

    override fun toString(): String = origin

    companion object {
        /** Returns a [ServerBaseUrl] for a bare `https://host[:port]` input, or `null`. */
        fun parse(raw: String?): ServerBaseUrl? {
            // Null input is handled the same as an empty or blank string.
            val trimmed = (raw ?: "").trim()
            if (trimmed.isEmpty()) return null

            // Strict scheme check: https only, case-insensitive.
            if (!trimmed.lowercase().startsWith("https://")) return null
            val afterScheme = trimmed.substring("https://".length)
            if (afterScheme.isEmpty()) return null

            // Reject anything beyond the authority: a path, query, fragment, or userinfo.
            if (afterScheme.any { it == '/' || it == '?' || it == '#' || it == '@' }) return null

            // hostname optionally followed by a :port, nothing else.
            val hostPart = afterScheme.substringBefore(':')
            if (hostPart.isEmpty() || hostPart.any { it.isWhitespace() }) return null
            val portPart = afterScheme.substringAfter(':', missingDelimiterValue = "")
            if (portPart.isNotEmpty()) {
                // "host:1:2" is rejected because "1:2" is not an integer.
                val port = portPart.toIntOrNull() ?: return null
                // Ports 0 and 70000 fall outside 1..65535 and are rejected.
                if (port !in 1..65535) return null
            }

            return ServerBaseUrl("https://$afterScheme")
        }
    }
}
