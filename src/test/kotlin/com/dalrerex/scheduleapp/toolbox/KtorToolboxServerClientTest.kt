/*
 * Runs the Ktor/OkHttp toolbox client against a local HTTPS portal that has a single account. The
 * tests cover the success path and map each refusal or bad address to its failure kind. confirm
 * reports its progress through a stage callback and returns the portal history. checkHistory reads
 * that history without writing to it, and probe only checks whether a mechanic ID exists. The
 * client's engine is built from the portal's own TLS context, so only that portal's certificate is
 * accepted.
 */
package com.dalrerex.scheduleapp.toolbox

import com.dalrerex.scheduleapp.data.toolbox.KtorToolboxServerClient
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerFailureKind
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerProbeResult
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerResult
import com.dalrerex.scheduleapp.data.toolbox.ToolboxServerStage
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry
import io.ktor.client.engine.okhttp.OkHttp
import java.net.ServerSocket
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.toolboxportal.ToolboxPortal

// Robolectric because Ktor reads android.os.Build once it is on the class path.
@RunWith(RobolectricTestRunner::class)
class KtorToolboxServerClientTest {
    /**
     * The portal's timestamps are built in this zone, and the expected date of a new confirmation
     * is computed in it too.
     */
    private val tallinn = ZoneId.of("Europe/Tallinn")
    /**
     * The only known account; any other ID or PIN is refused.
     */
    private val portal = ToolboxPortal(listOf(ToolboxPortal.Account("L12", "1234", "Liis Tamm")))
    /**
     * Uses the portal's socket factory and trust manager, so the handshake with the local server
     * succeeds without touching the JVM's default trust.
     */
    private val client = KtorToolboxServerClient(
        OkHttp.create { config { sslSocketFactory(portal.clientSslContext().socketFactory, portal.clientTrustManager()) } },
    )

    /**
     * Closing the portal after each test frees its port.
     */
    @After
    fun stop() = portal.close()

    @Test
    fun confirmationIsRecordedAndHistoryComesBackNewestFirst() = runBlocking {
        // A row seeded in advance, so the history holds one older entry beside the new
        // confirmation.
        portal.record("L12", ZonedDateTime.of(2025, 3, 4, 21, 5, 0, 0, tallinn))
        val stages = mutableListOf<ToolboxServerStage>()

        val confirmed = client.confirm(portal.origin, ToolboxCredentials("L12", "1234")) { stages += it }

        val history = (confirmed as ToolboxServerResult.Success).history
        // The callback fires once for every stage, in declaration order.
        assertEquals(ToolboxServerStage.entries.toList(), stages)
        assertEquals(2, history.size)
        assertEquals("Liis Tamm", history[0].fullName)
        // The newest row is the confirmation just made, dated today in the portal's zone.
        assertEquals(LocalDate.now(tallinn).toString(), history[0].date)
        // The older row comes back as a plain date plus an hour:minute time, in the portal's zone.
        assertEquals(ToolboxServerHistoryEntry("Liis Tamm", "2025-03-04", "21:05"), history[1])
        // The status check reads the same history without adding a row.
        assertEquals(confirmed, client.checkHistory(portal.origin, ToolboxCredentials("L12", "1234")))
    }

    @Test
    fun refusalsAndBadAddressesMapToTheirFailureKinds() = runBlocking {
        // probe only asks whether the ID exists; no PIN is involved.
        assertEquals(ToolboxServerProbeResult.Ready, client.probe(portal.origin, "L12"))
        assertEquals(
            ToolboxServerFailureKind.MECHANIC_ID_NOT_FOUND,
            (client.probe(portal.origin, "X99") as ToolboxServerProbeResult.Failure).kind,
        )
        // A known ID with the wrong PIN maps to INVALID_CREDENTIALS.
        assertEquals(
            ToolboxServerFailureKind.INVALID_CREDENTIALS,
            (client.confirm(portal.origin, ToolboxCredentials("L12", "9999")) as ToolboxServerResult.Failure).kind,
        )
        // A refused PIN records nothing.
        assertEquals(emptyList<ToolboxServerHistoryEntry>(), (client.checkHistory(portal.origin, ToolboxCredentials("L12", "1234")) as ToolboxServerResult.Success).history)
        // A plain http scheme aimed at the TLS port counts as a configuration error, not as an
        // unreachable server.
        assertEquals(
            ToolboxServerFailureKind.INVALID_CONFIGURATION,
            (client.checkHistory("http://127.0.0.1:${portal.port}", ToolboxCredentials("L12", "1234")) as ToolboxServerResult.Failure).kind,
        )
        // Binds a free port and releases it at once, so nothing is listening there when the client
        // connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(
            ToolboxServerFailureKind.SERVER_UNREACHABLE,
            (client.checkHistory("https://127.0.0.1:$closedPort", ToolboxCredentials("L12", "1234")) as ToolboxServerResult.Failure).kind,
        )
    }
}
