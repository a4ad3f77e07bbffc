package com.dalrerex.scheduleapp.domain.revision

/**
 * Devuelve los IDs locales que no aparecen entre los IDs del servidor.
 */
fun computeOrphanedRevisionIds(
    localIds: Set<String>,
    serverIds: Set<String>,
): Set<String> = localIds - serverIds
