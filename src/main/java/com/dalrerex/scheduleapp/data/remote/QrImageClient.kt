/*
 * Downloads one fixed setup image and turns each outcome into a QrImageFetchResult value rather
 * than an exception, except coroutine cancellation. One HttpClient, built at construction from the
 * injectable engine, serves every fetch call until close releases it.
 */
package com.dalrerex.scheduleapp.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import java.io.IOException
import java.util.concurrent.CancellationException

private const val QR_IMAGE_URL =
    "https://vendor.example/apps/schedule/qr/ScheduleApp_QR.png"
private const val TIMEOUT_MILLIS = 8_000L

/**
 * Fetches the setup QR image bytes. Saving them is left to the caller; this
 * data-layer client has no UI or persistence concerns.
 */
class QrImageClient(
    engine: HttpClientEngine = OkHttp.create(),
) : AutoCloseable {
    private val client = HttpClient(engine) {
        // Non-success statuses don't throw here, so they reach the status check in fetch and
        // become ServerError.
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = TIMEOUT_MILLIS
            connectTimeoutMillis = TIMEOUT_MILLIS
            socketTimeoutMillis = TIMEOUT_MILLIS
        }
    }

    suspend fun fetch(): QrImageFetchResult = try {
        val response = client.get(Url(QR_IMAGE_URL))
        // Only 200 counts as success; any other status, even another 2xx, maps to ServerError.
        if (response.status == HttpStatusCode.OK) {
            QrImageFetchResult.Success(response.bodyAsBytes())
        } else {
            QrImageFetchResult.ServerError
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so the caller's coroutine cancellation still propagates instead of being
        // reported as UnknownError.
        throw cancelled
    } catch (_: IOException) {
        QrImageFetchResult.NetworkError
    } catch (_: Throwable) {
        QrImageFetchResult.UnknownError
    }

    override fun close() {
        client.close()
    }
}
