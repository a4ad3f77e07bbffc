package com.dalrerex.scheduleapp.data.toolbox

import com.dalrerex.scheduleapp.domain.toolbox.ToolboxCredentials
import com.dalrerex.scheduleapp.domain.toolbox.ToolboxServerHistoryEntry
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.parameters
import kotlin.coroutines.cancellation.CancellationException

/**
 * [ToolboxServerClient] for the hangar's toolbox portal, an HTML site at the configured https origin.
 *
 * Sign-in takes two forms: the start page's `/login` form with the mechanic ID, which redirects to
 * `/login/pin` for a known ID, then that page's form with the PIN, which redirects to `/toolbox`, the
 * logged-in page with the history table. A confirmation posts that page's `/toolbox/confirm` form,
 * which redirects back to `/toolbox` with the success text. Every call runs in its own cookie
 * session; redirects are checked, not followed.
 *
 * @param engine The Ktor engine; tests point it at a stand-in portal's certificate. Defaults to OkHttp.
 */
class KtorToolboxServerClient(
    private val engine: HttpClientEngine = OkHttp.create(),
) : ToolboxServerClient {

    override suspend fun probe(
        configuredUrl: String,
        mechanicId: String,
        onStage: (ToolboxServerStage) -> Unit,
    ): ToolboxServerProbeResult =
        when (val outcome = session(configuredUrl) { origin -> sendMechanicId(origin, mechanicId, onStage) }) {
            is Step.Done -> ToolboxServerProbeResult.Ready
            is Step.Failed -> ToolboxServerProbeResult.Failure(outcome.kind, outcome.message)
        }

    override suspend fun checkHistory(
        configuredUrl: String,
        credentials: ToolboxCredentials,
        onStage: (ToolboxServerStage) -> Unit,
    ): ToolboxServerResult =
        session(configuredUrl) { origin ->
            val page = when (val signedIn = signIn(origin, credentials, onStage)) {
                is Step.Done -> signedIn.value
                is Step.Failed -> return@session signedIn
            }
            readHistory(page, onStage)
        }.toResult()

    override suspend fun confirm(
        configuredUrl: String,
        credentials: ToolboxCredentials,
        onStage: (ToolboxServerStage) -> Unit,
    ): ToolboxServerResult =
        session(configuredUrl) { origin ->
            val page = when (val signedIn = signIn(origin, credentials, onStage)) {
                is Step.Done -> signedIn.value
                is Step.Failed -> return@session signedIn
            }
            val fields = ToolboxServerHtmlParser.form(page, CONFIRM_PATH) ?: return@session changed()
            val posted = submit(origin, CONFIRM_PATH, fields)
            onStage(ToolboxServerStage.CONFIRMATION_SENT)
            if (!origin.isExpectedLocation(posted.headers[HttpHeaders.Location], TOOLBOX_PATH)) {
                return@session Step.Failed(
                    ToolboxServerFailureKind.CONFIRMATION_REJECTED,
                    "The toolbox portal did not accept the confirmation.",
                )
            }
            val result = page(origin.url(TOOLBOX_PATH))
            if (!ToolboxServerHtmlParser.isAuthenticatedToolboxPage(result)) return@session changed()
            if (!ToolboxServerHtmlParser.hasConfirmationSuccess(result)) {
                return@session Step.Failed(
                    ToolboxServerFailureKind.CONFIRMATION_REJECTED,
                    "The toolbox portal did not confirm that the entry was saved.",
                )
            }
            readHistory(result, onStage)
        }.toResult()

    /** Start page, then the mechanic ID form; done when the portal asks for the PIN. */
    private suspend fun HttpClient.sendMechanicId(
        origin: ToolboxServerOrigin,
        mechanicId: String,
        onStage: (ToolboxServerStage) -> Unit,
    ): Step<Unit> {
        val start = page(origin.rootUrl)
        val fields = ToolboxServerHtmlParser.form(start, LOGIN_PATH) ?: return changed()
        onStage(ToolboxServerStage.SERVER_FOUND)
        val response = submit(origin, LOGIN_PATH, fields.with(MECHANIC_ID_FIELD, mechanicId))
        if (origin.isExpectedLocation(response.headers[HttpHeaders.Location], PIN_PATH)) return Step.Done(Unit)
        // An unknown ID gets the start page back with its form.
        if (response.status.value == 200 && ToolboxServerHtmlParser.form(response.bodyAsText(), LOGIN_PATH) != null) {
            return Step.Failed(
                ToolboxServerFailureKind.MECHANIC_ID_NOT_FOUND,
                "The toolbox portal does not know Mechanic ID $mechanicId.",
            )
        }
        return changed()
    }

    /** Both sign-in forms; done with the logged-in page's HTML. */
    private suspend fun HttpClient.signIn(
        origin: ToolboxServerOrigin,
        credentials: ToolboxCredentials,
        onStage: (ToolboxServerStage) -> Unit,
    ): Step<String> {
        val identified = sendMechanicId(origin, credentials.mechanicId, onStage)
        if (identified is Step.Failed) return identified
        val pinPage = page(origin.url(PIN_PATH))
        val fields = ToolboxServerHtmlParser.form(pinPage, PIN_PATH) ?: return changed()
        val response = submit(origin, PIN_PATH, fields.with(PIN_FIELD, credentials.pin))
        onStage(ToolboxServerStage.CREDENTIALS_SENT)
        if (!origin.isExpectedLocation(response.headers[HttpHeaders.Location], TOOLBOX_PATH)) {
            // A wrong PIN gets the PIN page back with its form.
            if (response.status.value == 200 && ToolboxServerHtmlParser.form(response.bodyAsText(), PIN_PATH) != null) {
                return Step.Failed(
                    ToolboxServerFailureKind.INVALID_CREDENTIALS,
                    "The toolbox portal rejected the Mechanic ID or PIN.",
                )
            }
            return changed()
        }
        val home = page(origin.url(TOOLBOX_PATH))
        if (!ToolboxServerHtmlParser.isAuthenticatedToolboxPage(home)) return changed()
        onStage(ToolboxServerStage.AUTHENTICATED)
        return Step.Done(home)
    }

    private fun readHistory(page: String, onStage: (ToolboxServerStage) -> Unit): Step<List<ToolboxServerHistoryEntry>> {
        val history = ToolboxServerHtmlParser.history(page) ?: return changed()
        onStage(ToolboxServerStage.HISTORY_RECEIVED)
        return Step.Done(history)
    }

    /** Runs [block] in a fresh cookie session; an unusable URL and network errors become failures. */
    private suspend fun <T> session(
        configuredUrl: String,
        block: suspend HttpClient.(ToolboxServerOrigin) -> Step<T>,
    ): Step<T> {
        val origin = ToolboxServerOrigin.parse(configuredUrl)
            ?: return Step.Failed(
                ToolboxServerFailureKind.INVALID_CONFIGURATION,
                "The toolbox portal address must be a plain https:// address.",
            )
        val client = HttpClient(engine) {
            expectSuccess = false
            followRedirects = false
            install(HttpCookies) { storage = AcceptAllCookiesStorage() }
        }
        return try {
            client.block(origin)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Step.Failed(ToolboxServerFailureKind.SERVER_UNREACHABLE, "The toolbox portal could not be reached.")
        } finally {
            client.close()
        }
    }

    private suspend fun HttpClient.page(url: String): String = get(url).bodyAsText()

    private suspend fun HttpClient.submit(
        origin: ToolboxServerOrigin,
        path: String,
        fields: List<Pair<String, String>>,
    ): HttpResponse =
        submitForm(
            url = origin.url(path),
            formParameters = parameters { fields.forEach { (name, value) -> append(name, value) } },
        )

    private fun List<Pair<String, String>>.with(name: String, value: String): List<Pair<String, String>> =
        if (any { it.first == name }) map { if (it.first == name) name to value else it } else this + (name to value)

    private fun <T> changed(): Step<T> = Step.Failed(
        ToolboxServerFailureKind.SERVER_RESPONSE_CHANGED,
        "The toolbox portal answered with a page this app does not recognise.",
    )

    private fun Step<List<ToolboxServerHistoryEntry>>.toResult(): ToolboxServerResult =
        when (this) {
            is Step.Done -> ToolboxServerResult.Success(value)
            is Step.Failed -> ToolboxServerResult.Failure(kind, message)
        }

    private sealed interface Step<out T> {
        data class Done<T>(val value: T) : Step<T>
        data class Failed(val kind: ToolboxServerFailureKind, val message: String) : Step<Nothing>
    }

    private companion object {
        const val LOGIN_PATH = "/login"
        const val PIN_PATH = "/login/pin"
        const val TOOLBOX_PATH = "/toolbox"
        const val CONFIRM_PATH = "/toolbox/confirm"
        const val MECHANIC_ID_FIELD = "mechanic_id"
        const val PIN_FIELD = "pin"
    }
}
