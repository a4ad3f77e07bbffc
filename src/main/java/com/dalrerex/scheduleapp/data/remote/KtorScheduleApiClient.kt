/*
 * Calls a schedule server's HTTP API through Ktor and returns every result as an ApiOutcome value
 * instead of throwing. Each public operation resolves a path against ServerBaseUrl and sends the
 * request, attaching a bearer token for all calls except pair. It then branches on the status
 * code. Success bodies are decoded with the shared Json, while 401, 404, 429 and other statuses go
 * through shared helpers that read the server's error envelope. safeCall wraps each operation so
 * that any thrown failure other than cancellation becomes ApiOutcome.Network, and close() releases
 * the owned HttpClient.
 */
package com.dalrerex.scheduleapp.data.remote

import com.dalrerex.scheduleapp.data.remote.dto.ApiErrorEnvelopeDto
import com.dalrerex.scheduleapp.data.remote.dto.DeviceStatsRequestDto
import com.dalrerex.scheduleapp.data.remote.dto.PairRequestDto
import com.dalrerex.scheduleapp.data.remote.dto.PairResponseDto
import com.dalrerex.scheduleapp.data.remote.dto.RevisionListResponseDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Production [ScheduleApiClient] backed by a Ktor [HttpClient].
 *
 * Design notes:
 * - URL building goes through [ServerBaseUrl.resolve]; this client never concatenates URL strings.
 * - Every operation maps its outcome to a structured [ApiOutcome]. Expected HTTP failures are
 *   data, not exceptions.
 * - [CancellationException] is rethrown in the catch-all so coroutine cancellation is honored.
 * - The bearer token is supplied per call and never logged; this client adds no request logging.
 *
 * @param engine The Ktor engine; injectable so tests could supply MockEngine if desired. Defaults
 *   to the OkHttp engine.
 */
class KtorScheduleApiClient(
    engine: HttpClientEngine = OkHttp.create(),
) : ScheduleApiClient, AutoCloseable {
    private val json: Json =
        Json {
            // Extra fields the server adds do not break decoding, so a newer response shape still
            // decodes as long as the required fields are present.
            ignoreUnknownKeys = true
            // Strict syntax means a non-JSON or sloppy body fails decoding and ends up as
            // Malformed rather than being half-accepted.
            isLenient = false
        }

    private val client: HttpClient =
        HttpClient(engine) {
            // Non-2xx responses are returned instead of thrown, which lets each when block map
            // them. With this set to true they would escape as exceptions and surface from
            // safeCall as Network.
            expectSuccess = false
            install(ContentNegotiation) {
                // The same Json instance serializes request bodies and performs the manual
                // decodes, so both directions share one set of rules.
                json(this@KtorScheduleApiClient.json)
            }
            // Never install a logging plugin that could log headers or URLs carrying a device
            // credential.
        }

    override suspend fun pair(
        baseUrl: ServerBaseUrl,
        pairingCode: String,
        deviceLabel: String,
    ): ApiOutcome<PairResponseDto> =
        safeCall {
            val url = baseUrl.resolve("/api/v1/pair")
            val response =
                client.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(PairRequestDto(pairing_code = pairingCode, device_label = deviceLabel))
                }
            when (response.status) {
                // The body is decoded by hand through decodeBody, so a contract mismatch becomes
                // Malformed instead of a Network failure.
                HttpStatusCode.OK -> decodeBody<PairResponseDto>(response)
                // Any 400 is reported as a bad pairing code without reading the error envelope.
                HttpStatusCode.BadRequest -> ApiOutcome.PairingCodeInvalid
                HttpStatusCode.TooManyRequests -> toRateLimited(response)
                else -> toServerError(response)
            }
        }

    override suspend fun listRevisions(
        baseUrl: ServerBaseUrl,
        token: String,
    ): ApiOutcome<RevisionListResponseDto> =
        safeCall {
            val url = baseUrl.resolve("/api/v1/revisions")
            val response =
                client.get(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            when (response.status) {
                HttpStatusCode.OK -> decodeBody<RevisionListResponseDto>(response)
                // A 401 means the stored token was rejected, and callers get
                // AuthenticationRequired with no server message.
                HttpStatusCode.Unauthorized -> ApiOutcome.AuthenticationRequired
                HttpStatusCode.NotFound -> ApiOutcome.RevisionNotFound
                HttpStatusCode.TooManyRequests -> toRateLimited(response)
                else -> toServerError(response)
            }
        }

    override suspend fun reportDeviceStats(
        baseUrl: ServerBaseUrl,
        token: String,
        stats: DeviceStatsRequestDto,
    ): ApiOutcome<Unit> =
        safeCall {
            val url = baseUrl.resolve("/api/v1/device-stats")
            val response =
                client.post(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(stats)
                }
            when (response.status) {
                // Only 204 counts as success here. A 200 falls through to else and is reported as
                // ServerError.
                HttpStatusCode.NoContent -> ApiOutcome.Success(Unit)
                HttpStatusCode.Unauthorized -> ApiOutcome.AuthenticationRequired
                HttpStatusCode.TooManyRequests -> toRateLimited(response)
                else -> toServerError(response)
            }
        }

    override suspend fun downloadText(
        baseUrl: ServerBaseUrl,
        token: String,
        relativePath: String,
    ): ApiOutcome<String> =
        safeCall {
            // The caller-supplied relativePath is resolved the same way as the fixed API paths.
            // All non-OK statuses share the download mapping used by downloadToFile.
            val url = baseUrl.resolve(relativePath)
            val response =
                client.get(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            if (response.status == HttpStatusCode.OK) {
                ApiOutcome.Success(response.bodyAsText())
            } else {
                toDownloadFailure(response)
            }
        }

    override suspend fun downloadToFile(
        baseUrl: ServerBaseUrl,
        token: String,
        relativePath: String,
        dest: File,
    ): ApiOutcome<DownloadResult> =
        safeCall {
            val url = baseUrl.resolve(relativePath)
            val response =
                client.get(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            if (response.status != HttpStatusCode.OK) {
                // The method returns before dest is opened, so a failed response leaves any
                // existing file untouched.
                return@safeCall toDownloadFailure(response)
            }
            // The whole body is held in memory, and the same bytes are written and hashed, so the
            // digest describes exactly what landed on disk.
            val bytes = response.body<ByteArray>()
            // outputStream replaces any existing content, and use closes the stream even if the
            // write throws. That exception then becomes Network through safeCall.
            dest.outputStream().use { it.write(bytes) }
            // sizeBytes is the body length in bytes; for example, a 1,024-byte body gives 1024.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            ApiOutcome.Success(
                DownloadResult(sha256 = digest.toHexLower(), sizeBytes = bytes.size.toLong()),
            )
        }

    override fun close() {
        // This closes the HttpClient this class built around the engine.
        client.close()
    }

    /**
     * Wraps a request in the symmetric error-mapping contract: cancellation always propagates,
     * everything else that reaches the top becomes a [ApiOutcome.Network] failure. HTTP status
     * failures are produced inside [block] via the typed `to*` helpers rather than thrown.
     */
    private inline fun <T> safeCall(block: () -> ApiOutcome<T>): ApiOutcome<T> =
        try {
            // Because safeCall is inline, the return@safeCall in downloadToFile simply yields a
            // value from this block.
            block()
        } catch (cancellation: CancellationException) {
            // Cancellation must be caught before Throwable; otherwise a cancelled coroutine would
            // be turned into a Network outcome and keep running.
            throw cancellation
        } catch (failure: Throwable) {
            ApiOutcome.Network(failure)
        }

    /** Decodes a successful response body into [T], or Malformed on contract drift. */
    private suspend inline fun <reified T> decodeBody(response: HttpResponse): ApiOutcome<T> =
        try {
            // For example, a 200 response whose JSON lacks a required field throws here and
            // becomes Malformed.
            ApiOutcome.Success(json.decodeFromString<T>(response.bodyAsText()))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (drift: Throwable) {
            ApiOutcome.Malformed(drift)
        }

    private suspend fun toDownloadFailure(response: HttpResponse): ApiOutcome<Nothing> {
        return when (response.status) {
            HttpStatusCode.Unauthorized -> ApiOutcome.AuthenticationRequired
            HttpStatusCode.NotFound -> ApiOutcome.RevisionNotFound
            // In both download methods, a 404 is reported as RevisionNotFound.
            HttpStatusCode.TooManyRequests -> toRateLimited(response)
            else -> toServerError(response)
        }
    }

    /**
     * Retry-After is read only as whole seconds. For example, " 30 " gives 30, while an HTTP-date
     * value or a missing header gives null.
     */
    private suspend fun toRateLimited(response: HttpResponse): ApiOutcome.RateLimited =
        ApiOutcome.RateLimited(
            retryAfterSeconds =
                response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toIntOrNull(),
            code = decodeErrorCode(response),
        )

    private suspend fun toServerError(response: HttpResponse): ApiOutcome.ServerError {
        // The envelope is null when the body is empty or has another shape. For example, a 502
        // with an HTML page gives ServerError(502, null, null), and the status is always kept.
        val envelope = decodeErrorEnvelope(response)
        return ApiOutcome.ServerError(
            status = response.status.value,
            code = envelope?.error?.code,
            message = envelope?.error?.message,
        )
    }

    /**
     * This reads the body through the envelope decoder and keeps only the code.
     */
    private suspend fun decodeErrorCode(response: HttpResponse): String? = decodeErrorEnvelope(response)?.error?.code

    private suspend fun decodeErrorEnvelope(response: HttpResponse): ApiErrorEnvelopeDto? =
        runCatching {
            // Any decoding failure yields null, so error mapping never fails just because of an
            // unexpected error body.
            json.decodeFromString<ApiErrorEnvelopeDto>(response.bodyAsText())
        }.getOrNull()
}
