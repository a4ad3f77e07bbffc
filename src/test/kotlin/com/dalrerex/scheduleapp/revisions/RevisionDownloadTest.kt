/*
 * Pairs a KtorScheduleApiClient with an in-process schedule server that serves a per-test copy of
 * the revision files, then downloads the single listed revision through RevisionDownloader. The
 * success path checks the stored revision, the store callback and the status My PDFs would show.
 * The failure path alters the PDF after listing, then checks that nothing was stored and that
 * staging is empty. The client and the server are closed after each test.
 */
package com.dalrerex.scheduleapp.revisions

import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.PairedServer
import com.dalrerex.scheduleapp.data.remote.ServerBaseUrl
import com.dalrerex.scheduleapp.data.revision.FileActiveScheduleStore
import com.dalrerex.scheduleapp.domain.revision.MyPdfsRevisionStatus
import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatus
import com.dalrerex.scheduleapp.domain.revision.MyPdfsStatusLoader
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloadOutcome
import com.dalrerex.scheduleapp.domain.revision.RevisionDownloader
import com.dalrerex.scheduleapp.domain.revision.VerificationFailure
import com.dalrerex.scheduleapp.server.KtorScheduleApiClientTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.scheduleserver.ScheduleServerStub

/** Download, verify and store of a published revision, against the schedule-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RevisionDownloadTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Copied into the temporary folder so that changing a published file changes only this test's
     * copy. The source path is relative to the working directory.
     */
    private val revisions: File by lazy {
        temp.newFolder("revisions").also { File("stubs/scheduleserver/revisions").copyRecursively(it) }
    }
    /**
     * The pairing code must match the one pairedServer sends.
     */
    private val stub by lazy { ScheduleServerStub(revisions, pairingCode = "GOODCODE") }
    /**
     * The engine is built from the server object, so the client's requests reach it.
     */
    private val client by lazy { KtorScheduleApiClient(KtorScheduleApiClientTest.trustingEngine(stub)) }
    private val filesDir by lazy { temp.newFolder("files") }

    @After
    fun tearDown() {
        client.close()
        stub.close()
    }

    /**
     * Any non-success outcome fails the cast and therefore the test. The returned token is used
     * for all later calls.
     */
    private fun pairedServer(): PairedServer = runBlocking {
        val base = ServerBaseUrl.parse(stub.baseUrl)!!
        val token = (client.pair(base, "GOODCODE", "Phone") as ApiOutcome.Success).value.access_token
        PairedServer(base, "device", "Phone", token)
    }

    @Test
    fun storesAVerifiedRevisionThatMyPdfsListsAsNeedingConfirmation() = runBlocking {
        val server = pairedServer()
        // single() relies on the server publishing exactly one revision.
        val listed = (client.listRevisions(server.baseUrl, server.accessToken) as ApiOutcome.Success).value.revisions.single()
        var storedCalls = 0
        val store = RevisionFixtures.revisionStore(filesDir)
        // The callback counts stores; a verified download must call it exactly once.
        val outcome = RevisionDownloader.download(client, server, listed, store) { storedCalls++ }
        assertTrue(outcome is RevisionDownloadOutcome.Stored)
        assertEquals(1, storedCalls)
        // The stored filename comes from the download, not from the fixed name
        // RevisionFixtures.storePdfRevision uses.
        assertEquals("schedule-2026-12.pdf", store.get(listed.revision_id)!!.pdfFilename)
        val status = MyPdfsStatusLoader.load(
            store, RevisionFixtures.overlayStore(filesDir), FileActiveScheduleStore(File(filesDir, "active_schedule")),
        ) as MyPdfsStatus.Revisions
        // No overlay exists yet, so the only row must need confirming.
        val row = status.items.single() as MyPdfsRevisionStatus.NeedsConfirm
        assertEquals("December 2026", row.header.sourceMonthText)
    }

    @Test
    fun aPdfThatDiffersFromTheManifestIsNotStored() = runBlocking {
        val server = pairedServer()
        val listed = (client.listRevisions(server.baseUrl, server.accessToken) as ApiOutcome.Success).value.revisions.single()
        // Changed on the server after it was published: the bytes no longer match the manifest.
        File(revisions, "2026-12-a/schedule-2026-12.pdf").appendBytes(byteArrayOf(1, 2, 3))
        val store = RevisionFixtures.revisionStore(filesDir)
        // The listing was fetched before the change, so the expected hash is the original one.
        val outcome = RevisionDownloader.download(client, server, listed, store)
        // Equality checks the exact failure kind, not only that the download failed.
        assertEquals(RevisionDownloadOutcome.VerificationFailed(VerificationFailure.PDF_HASH_MISMATCH), outcome)
        assertFalse(store.isStored(listed.revision_id))
        // orEmpty covers a staging folder that does not exist, which counts as empty.
        assertTrue(File(filesDir, "revision_store/staging").listFiles().orEmpty().isEmpty())
    }
}
