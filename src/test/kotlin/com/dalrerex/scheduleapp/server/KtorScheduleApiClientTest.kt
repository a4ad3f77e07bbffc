/*
 * Runs KtorScheduleApiClient against a ScheduleServerStub over HTTPS and checks how each server
 * answer maps onto ApiOutcome. The stub serves a temporary copy of the
 * stubs/scheduleserver/revisions tree, so tests may delete files in it. The client's OkHttp engine
 * trusts the stub's own certificate through trustingEngine. Every property is lazy, so the
 * TemporaryFolder rule has run before the folder is made; tearDown closes both client and stub.
 */
package com.dalrerex.scheduleapp.server

import com.dalrerex.scheduleapp.data.remote.ApiOutcome
import com.dalrerex.scheduleapp.data.remote.KtorScheduleApiClient
import com.dalrerex.scheduleapp.data.remote.ServerBaseUrl
import com.dalrerex.scheduleapp.data.remote.dto.DeviceStatsRequestDto
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.scheduleserver.ScheduleServerStub

/** The status mapping the pairing, listing and download jobs rest on, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class KtorScheduleApiClientTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * The relative source path resolves against the process working directory.
     */
    private val revisions: File by lazy {
        temp.newFolder("revisions").also { File("stubs/scheduleserver/revisions").copyRecursively(it) }
    }
    /**
     * Only "GOODCODE" pairs; any other code is answered as an invalid pairing code.
     */
    private val stub by lazy { ScheduleServerStub(revisions, pairingCode = "GOODCODE") }
    private val client by lazy { KtorScheduleApiClient(trustingEngine(stub)) }
    /**
     * The !! fails setup at once if the stub's URL does not parse.
     */
    private val base by lazy { ServerBaseUrl.parse(stub.baseUrl)!! }

    @After
    fun tearDown() {
        // Touching the lazy properties here starts the stub even in a test that never used it,
        // just to close it.
        client.close()
        stub.close()
    }

    @Test
    fun pairsListsAndReports() = runBlocking {
        // The cast throws on any other outcome, and the exception names the actual type.
        val paired = client.pair(base, "GOODCODE", "Phone") as ApiOutcome.Success
        val token = paired.value.access_token
        // single() also checks that the stub lists exactly one revision.
        val listed = (client.listRevisions(base, token) as ApiOutcome.Success).value.revisions.single()
        val pdf = temp.newFile("a.pdf")
        // downloadToFile reports the hash and size of what it wrote, which must match the
        // listing's artifact entry.
        val download = client.downloadToFile(base, token, listed.downloads.pdf, pdf) as ApiOutcome.Success
        assertEquals(listed.artifacts.pdf.sha256, download.value.sha256)
        assertEquals(listed.artifacts.pdf.size_bytes, download.value.sizeBytes)
        val stats = DeviceStatsRequestDto("0.4.6", null, false, false, true, false, true)
        assertEquals(ApiOutcome.Success(Unit), client.reportDeviceStats(base, token, stats))
        // The recorded value is a JSON element whose toString keeps the quotes, which trim
        // removes.
        assertEquals("0.4.6", stub.deviceStatsReports.single().second["app_version"].toString().trim('"'))
    }

    @Test
    fun mapsRefusals() = runBlocking {
        val token = (client.pair(base, "GOODCODE", "Phone") as ApiOutcome.Success).value.access_token
        // An unknown token maps to AuthenticationRequired rather than a generic server error.
        assertEquals(ApiOutcome.AuthenticationRequired, client.listRevisions(base, "wrong-token"))
        assertEquals(ApiOutcome.RevisionNotFound, client.downloadText(base, token, "/api/v1/revisions/nope/manifest"))
        // With prepared.json gone the revision is still listed but its JSON artifact cannot be
        // served, so the answer is 503 ARTIFACT_UNAVAILABLE rather than not-found.
        File(revisions, "2026-12-a/prepared.json").delete()
        val gone = client.downloadText(base, token, "/api/v1/revisions/2026-12-a/json") as ApiOutcome.ServerError
        assertEquals(503 to "ARTIFACT_UNAVAILABLE", gone.status to gone.code)
        // Five wrong codes in a row trip the stub's limit, so the correct code that follows is
        // refused as RateLimited.
        repeat(5) { assertEquals(ApiOutcome.PairingCodeInvalid, client.pair(base, "BADCODE", "Phone")) }
        val limited = client.pair(base, "GOODCODE", "Phone") as ApiOutcome.RateLimited
        // retryAfterSeconds must be present, since the !! throws on null, and between 1 and 61.
        assertTrue(limited.retryAfterSeconds!! in 1..61)
        assertEquals("RATE_LIMITED", limited.code)
    }

    companion object {
        /** An OkHttp engine that trusts the stand-in's self-signed certificate. */
        fun trustingEngine(stub: ScheduleServerStub) = OkHttp.create {
            // The store file and password come from the stub, so this trust store holds only the
            // stub's certificate.
            val trust = KeyStore.getInstance("PKCS12").apply {
                stub.trustStoreFile.inputStream().use { load(it, stub.trustStorePassword.toCharArray()) }
            }
            // The first trust manager from the default factory is cast to X509TrustManager because
            // sslSocketFactory takes it alongside the socket factory.
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trust) }.trustManagers[0] as X509TrustManager
            // preconfigured hands Ktor a ready OkHttpClient, so this TLS setup applies to every
            // request the client makes.
            preconfigured = OkHttpClient.Builder()
                .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory, tm)
                .build()
        }
    }
}
