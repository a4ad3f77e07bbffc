/*
 * Stand-in for the hangar's toolbox portal, the HTML site the app's KtorToolboxServerClient signs in
 * to (its address is the Rules tab's toolbox URL, https://toolbox.hangar.example by default), an
 * outside host that cannot be had here.
 *
 * It serves HTTPS on 127.0.0.1 under a self-signed certificate made by keytool (written to a PKCS12
 * trust store, password "changeit"), with the pages the client reads:
 *   GET  /            start page with the mechanic ID form (action "/login", hidden csrf field)
 *   POST /login       known ID: 303 to /login/pin; unknown ID: the start page again with its form
 *   GET  /login/pin   PIN form (action "/login/pin")
 *   POST /login/pin   right PIN: 303 to /toolbox; wrong PIN: the PIN page again with its form
 *   GET  /toolbox     logged-in page: logout form, confirm form (action "/toolbox/confirm") and the
 *                     signed-in mechanic's history table (full name, dd.MM.yyyy, HH:mm; newest first)
 *   POST /toolbox/confirm  records a row with the current Europe/Tallinn time, 303 to /toolbox,
 *                     which then shows "Toolbox confirmation saved successfully."
 *   POST /logout      ends the session
 * Sessions are a cookie; every form carries the session's csrf token.
 *
 * Start: main(arrayOf("--port", "8445", "L12:1234:Liis Tamm", ...)); then set the Rules tab's toolbox
 * URL to https://127.0.0.1:8445 (the device must trust the printed certificate).
 */
package stubs.toolboxportal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Clock
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class ToolboxPortal(
    accounts: List<Account>,
    port: Int = 0,
    private val clock: Clock = Clock.system(ZoneId.of("Europe/Tallinn")),
) : AutoCloseable {

    data class Account(val mechanicId: String, val pin: String, val fullName: String)

    private class Row(val fullName: String, val date: String, val time: String)

    private class Session(val csrf: String) {
        var pendingMechanicId: String? = null
        var mechanicId: String? = null
        var flash: String? = null
    }

    private val accounts = accounts.associateBy { it.mechanicId }
    private val history = ConcurrentHashMap<String, MutableList<Row>>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    /** PKCS12 store (password "changeit") holding the certificate; clients trust it. */
    val trustStore: File get() = certificateStore

    private val server: HttpsServer

    init {
        val sslContext = SSLContext.getInstance("TLS")
        val keyStore = loadStore()
        sslContext.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers,
            null,
            null,
        )
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    val port: Int get() = server.address.port
    val origin: String get() = "https://127.0.0.1:$port"

    /** A trust manager that trusts this portal's certificate, for clients. */
    fun clientTrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(loadStore()) }
            .trustManagers.single() as X509TrustManager

    /** An SSLContext that trusts this portal's certificate, for clients. */
    fun clientSslContext(): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(clientTrustManager()), null) }

    /** Records a confirmation for [mechanicId] at [at]; the confirm form does the same with the current time. */
    fun record(mechanicId: String, at: ZonedDateTime) {
        val account = accounts.getValue(mechanicId)
        val local = at.withZoneSameInstant(clock.zone)
        history.getOrPut(mechanicId) { mutableListOf() }
            .add(0, Row(account.fullName, local.format(DATE), local.format(TIME)))
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val session = session(exchange)
        val form = if (exchange.requestMethod == "POST") readForm(exchange) else emptyMap()
        if (exchange.requestMethod == "POST" && form["csrf"] != session.csrf) {
            return send(exchange, 403, page("Forbidden", "<p>The form has expired.</p>"))
        }
        when (exchange.requestMethod to exchange.requestURI.path) {
            "GET" to "/" -> send(exchange, 200, loginPage(session, null))
            "POST" to "/login" -> {
                val id = form["mechanic_id"].orEmpty().trim().uppercase()
                if (id in accounts) {
                    session.pendingMechanicId = id
                    redirect(exchange, "/login/pin")
                } else {
                    send(exchange, 200, loginPage(session, "Unknown Mechanic ID."))
                }
            }
            "GET" to "/login/pin" ->
                if (session.pendingMechanicId == null) redirect(exchange, "/") else send(exchange, 200, pinPage(session, null))
            "POST" to "/login/pin" -> {
                val id = session.pendingMechanicId ?: return redirect(exchange, "/")
                if (accounts.getValue(id).pin == form["pin"]) {
                    session.pendingMechanicId = null
                    session.mechanicId = id
                    redirect(exchange, "/toolbox")
                } else {
                    send(exchange, 200, pinPage(session, "Wrong PIN."))
                }
            }
            "GET" to "/toolbox" -> {
                val id = session.mechanicId ?: return redirect(exchange, "/")
                val flash = session.flash.also { session.flash = null }
                send(exchange, 200, toolboxPage(session, id, flash))
            }
            "POST" to "/toolbox/confirm" -> {
                val id = session.mechanicId ?: return redirect(exchange, "/")
                record(id, ZonedDateTime.now(clock))
                session.flash = "Toolbox confirmation saved successfully."
                redirect(exchange, "/toolbox")
            }
            "POST" to "/logout" -> {
                session.mechanicId = null
                redirect(exchange, "/")
            }
            else -> send(exchange, 404, page("Not found", "<p>Not found.</p>"))
        }
    }

    private fun loginPage(session: Session, error: String?) = page(
        "Toolbox portal",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            """<form action="/login" method="post">
              |<input type="hidden" name="csrf" value="${session.csrf}">
              |<label>Mechanic ID <input type="text" name="mechanic_id"></label>
              |<button type="submit">Continue</button>
              |</form>""".trimMargin(),
    )

    private fun pinPage(session: Session, error: String?) = page(
        "Toolbox portal – PIN",
        (error?.let { "<p class=\"error\">${escape(it)}</p>" } ?: "") +
            """<form action="/login/pin" method="post">
              |<input type="hidden" name="csrf" value="${session.csrf}">
              |<label>PIN <input type="password" name="pin"></label>
              |<button type="submit">Sign in</button>
              |</form>""".trimMargin(),
    )

    private fun toolboxPage(session: Session, mechanicId: String, flash: String?): String {
        val rows = history[mechanicId].orEmpty().joinToString("\n") {
            "<tr><td>${escape(it.fullName)}</td><td>${it.date}</td><td>${it.time}</td></tr>"
        }
        return page(
            "Toolbox",
            (flash?.let { "<p class=\"flash\">${escape(it)}</p>" } ?: "") +
                """<form action="/logout" method="post"><input type="hidden" name="csrf" value="${session.csrf}"><button>Log out</button></form>
                  |<form action="/toolbox/confirm" method="post"><input type="hidden" name="csrf" value="${session.csrf}"><button>Confirm toolbox</button></form>
                  |<table class="history-table">
                  |<tr><th>Name</th><th>Date</th><th>Time</th></tr>
                  |$rows
                  |</table>""".trimMargin(),
        )
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escape(title)}</title></head><body>\n$body\n</body></html>"

    private fun session(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }
            ?.substringAfter('=')
        token?.let { sessions[it] }?.let { return it }
        val newToken = newToken()
        exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$newToken; Path=/; Secure; HttpOnly")
        return Session(newToken()).also { sessions[newToken] = it }
    }

    private fun readForm(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            .split('&')
            .filter { it.isNotEmpty() }
            .associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

    private fun redirect(exchange: HttpExchange, path: String) {
        exchange.responseHeaders.add("Location", path)
        exchange.sendResponseHeaders(303, -1)
    }

    private fun send(exchange: HttpExchange, status: Int, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun newToken(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun loadStore(): KeyStore =
        KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }

    private companion object {
        /** One certificate for every portal started in this JVM, so a client's trust in it lasts. */
        val certificateStore: File by lazy {
            val dir = File.createTempFile("toolboxportal", "").also { it.delete(); it.mkdirs(); it.deleteOnExit() }
            val store = File(dir, "toolboxportal.p12").also { it.deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "toolboxportal", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            store
        }
        const val PASSWORD = "changeit"
        const val COOKIE = "portal_session"
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}

/** `--port N` (default 8445) then accounts as `ID:PIN:Full name`. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8445
    val accounts = args.filterIndexed { i, a -> a != "--port" && (i == 0 || args[i - 1] != "--port") }
        .map { spec ->
            val (id, pin, name) = spec.split(':', limit = 3)
            ToolboxPortal.Account(id.trim().uppercase(), pin.trim(), name.trim())
        }
        .ifEmpty { listOf(ToolboxPortal.Account("L12", "1234", "Liis Tamm")) }
    val portal = ToolboxPortal(accounts, port)
    println("Toolbox portal stand-in at ${portal.origin} (accounts: ${accounts.joinToString { it.mechanicId }})")
    println("Certificate trust store: ${portal.trustStore} (password changeit)")
    Runtime.getRuntime().addShutdownHook(Thread { portal.close() })
    Thread.currentThread().join()
}
