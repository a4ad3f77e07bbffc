/*
 * Enumerates sixteen fixed message cases as plain constants, carrying no text, data or behavior of
 * their own.
 */
package com.dalrerex.scheduleapp.ui.server

enum class MagicRosterMessageKey {
    NOT_PAIRED,
    NAME_BLANK,
    NO_REVISIONS,
    PERSON_NOT_FOUND,
    READ_ERROR,
    AUTH_REQUIRED,
    RATE_LIMITED,
    UNAVAILABLE,
    NETWORK,
    SERVER_ERROR,
    INTEGRITY_MISMATCH,
    INCOMPATIBLE,
    NOT_PUBLISHED_OR_UNCLEAN,
    NOT_COMPLETE,
    PERSON_SWITCH_BLOCKED,
    AMBIGUOUS_MULTIPLE_FILES,
}
