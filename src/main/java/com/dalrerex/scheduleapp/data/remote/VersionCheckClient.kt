/*
 * Fetches a version manifest over HTTP and turns every result into a VersionManifestFetchResult,
 * rethrowing only cancellation. Callers run fetchVersionManifest as often as needed, then close to
 * release the HttpClient.
 */
package com.dalrerex.scheduleapp.data.remote

import com.dalrerex.scheduleapp.data.remote.dto.VersionManifestDto
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

private const val TIMEOUT_MILLIS = 5_000L
private const val VERSION_MANIFEST_URL = "https://vendor.example/apps/schedule/version.json"

class VersionCheckClient(
    engine: HttpClientEngine = OkHttp.create()
) : AutoCloseable {

    private val json = Json {
        // Unknown manifest fields are skipped, while non-lenient mode still rejects malformed JSON
        // such as unquoted keys.
        ignoreUnknownKeys = true
        isLenient = false
    }

    private val client = HttpClient(engine) {
        // Non-2xx responses return normally instead of throwing, so the status check below decides
        // the outcome.
        expectSuccess = false
        install(ContentNegotiation) {
            json(json)
        }
        install(HttpTimeout) {
            // Each phase (whole request, connect, socket idle) is capped at 5000 ms.
            requestTimeoutMillis = TIMEOUT_MILLIS
            connectTimeoutMillis = TIMEOUT_MILLIS
            socketTimeoutMillis = TIMEOUT_MILLIS
        }
    }

    suspend fun fetchVersionManifest(): VersionManifestFetchResult {
        return try {
            val response = client.get(Url(VERSION_MANIFEST_URL))
            // Any status other than 200, including other 2xx codes such as 204, yields
            // ServerError.
            if (response.status != HttpStatusCode.OK) {
                return VersionManifestFetchResult.ServerError
            }

            val body = response.bodyAsText()
            // A body that doesn't match VersionManifestDto throws SerializationException, which
            // maps to UnknownError below.
            val manifest = json.decodeFromString(VersionManifestDto.serializer(), body)
            VersionManifestFetchResult.Success(manifest)
        } catch (error: CancellationException) {
            // Cancellation must reach the caller's coroutine.
            throw error
        } catch (error: IOException) {
            // I/O failures such as a lost connection map to NetworkError.
            VersionManifestFetchResult.NetworkError
        } catch (error: SerializationException) {
            VersionManifestFetchResult.UnknownError
        } catch (error: Throwable) {
            // Anything else also maps to UnknownError, so callers see no exception except
            // cancellation.
            VersionManifestFetchResult.UnknownError
        }
    }

    override fun close() {
        client.close()
    }
}
