package com.dalrerex.scheduleapp.domain.revision

import java.util.UUID

/**
 * The prefix plus a random UUID keeps manual revision ids distinct.
 */
internal fun newManualRevisionId(): String = "manual-${UUID.randomUUID()}"
