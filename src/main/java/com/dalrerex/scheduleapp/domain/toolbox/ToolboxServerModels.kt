/*
 * Fixes the time zone used to interpret server history timestamps.
 */
package com.dalrerex.scheduleapp.domain.toolbox

import java.time.ZoneId

val TOOLBOX_SERVER_ZONE: ZoneId = ZoneId.of("Europe/Tallinn")
