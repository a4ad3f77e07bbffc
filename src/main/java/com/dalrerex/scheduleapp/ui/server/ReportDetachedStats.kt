package com.dalrerex.scheduleapp.ui.server

import com.dalrerex.scheduleapp.data.remote.PairedServer

/** Reports device stats for the given paired server. */
internal fun MagicRosterViewModel.reportDetachedStats(server: PairedServer) {
    // Returns without a result; this function neither suspends nor waits.
    reportDeviceStatsDetached(server)
}
