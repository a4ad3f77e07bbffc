// Stand-in for the schedule server the app pairs with (it cannot be had). It speaks HTTPS on this
// machine with the endpoints data/remote/KtorScheduleApiClient and domain/revision/RevisionDownloader
// call: POST /api/v1/pair, GET /api/v1/revisions, the manifest/pdf/json download paths the listing
// names, and POST /api/v1/device-stats. It serves the revision folders it holds (one PDF and its
// prepared JSON each); sizes, SHA-256, page count and validation are worked out from the files
// when the folders are indexed at start.
package stubs.scheduleserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * @param revisionsDir holds one folder per revision (folder name = revision id) with a `*.pdf`, a
 *   `*.json` prepared file and optionally `revision.properties` (published=false, uploaded_at,
 *   published_at, expires_at).
 * @param port 0 picks a free port.
 */
class ScheduleServerStub(
    private val revisionsDir: File,
    val pairingCode: String = newPairingCode(),
    port: Int = 0,
    private val clock: () -> Instant = Instant::now,
) : AutoCloseable {
    private val keyDir: File = Files.createTempDirectory("scheduleserver-tls").toFile()
    private val keyStoreFile = File(keyDir, "server.p12")

    /** PKCS12 trust store holding this server's certificate, for clients that must trust it. */
    val trustStoreFile = File(keyDir, "trust.p12")
    val trustStorePassword = STORE_PASSWORD

    private val revisions: List<IndexedRevision>
    private val devices = ConcurrentHashMap<String, Device>()
    private val failedPairings = CopyOnWriteArrayList<Instant>()

    /** Every device-stats body received, in order, with the id of the device that sent it. */
    val deviceStatsReports = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    private val server: HttpsServer

    init {
        createKeyStores()
        revisions = (revisionsDir.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .sortedBy { it.name }
            .mapNotNull { indexRevision(it) }
        val sslContext = SSLContext.getInstance("TLS")
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, STORE_PASSWORD.toCharArray())
        sslContext.init(kmf.keyManagers, null, SecureRandom())
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/v1/") { exchange ->
            try {
                route(exchange)
            } catch (failure: Throwable) {
                failure.printStackTrace()
                sendError(exchange, 500, "INTERNAL", failure.toString())
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}"

    /** Text of the pairing QR code, in the form the app's PairingPayloadCodec reads. */
    val pairingPayload: String
        get() = buildJsonObject {
            put("base_url", baseUrl)
            put("pairing_code", pairingCode)
        }.toString()

    /** Adds this server's certificate to an existing PKCS12 trust store (for a client that trusts several). */
    fun addCertificateTo(trustStore: File, password: String) {
        val cert = KeyStore.getInstance("PKCS12").apply {
            trustStoreFile.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
        }.getCertificate("scheduleserver")
        val target = KeyStore.getInstance("PKCS12").apply {
            if (trustStore.isFile) trustStore.inputStream().use { load(it, password.toCharArray()) } else load(null, null)
        }
        target.setCertificateEntry("scheduleserver", cert)
        trustStore.outputStream().use { target.store(it, password.toCharArray()) }
    }

    /** Writes [pairingPayload] as a QR code PNG. */
    fun writePairingQrPng(dest: File): File {
        val matrix = QRCodeWriter().encode(pairingPayload, BarcodeFormat.QR_CODE, 320, 320)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
        }
        ImageIO.write(image, "png", dest)
        return dest
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        keyDir.deleteRecursively()
    }

    // --- Routing -------------------------------------------------------------------------------

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        log("$method $path")
        when {
            path == "/api/v1/pair" && method == "POST" -> pair(exchange)
            path == "/api/v1/revisions" && method == "GET" -> authorized(exchange) { listRevisions(exchange) }
            path == "/api/v1/device-stats" && method == "POST" -> authorized(exchange) { deviceStats(exchange, it) }
            path.startsWith("/api/v1/revisions/") && method == "GET" -> authorized(exchange) { download(exchange, path) }
            else -> sendError(exchange, 404, "NOT_FOUND", "No such endpoint")
        }
    }

    private fun authorized(exchange: HttpExchange, block: (Device) -> Unit) {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ").trim()
        val device = devices[token]
        if (!header.startsWith("Bearer ") || device == null) {
            sendError(exchange, 401, "AUTHENTICATION_REQUIRED", "Unknown or missing device token")
            return
        }
        block(device)
    }

    // --- POST /api/v1/pair ---------------------------------------------------------------------

    private fun pair(exchange: HttpExchange) {
        val now = clock()
        failedPairings.removeIf { it.isBefore(now.minusSeconds(RATE_WINDOW_SECONDS)) }
        if (failedPairings.size >= MAX_FAILED_PAIRINGS) {
            val retryAfter = ChronoUnit.SECONDS.between(now, failedPairings.first().plusSeconds(RATE_WINDOW_SECONDS)) + 1
            exchange.responseHeaders.add("Retry-After", retryAfter.toString())
            sendError(exchange, 429, "RATE_LIMITED", "Too many failed pairing attempts")
            return
        }
        val body = readJsonObject(exchange)
        val code = body?.string("pairing_code")?.trim()
        val label = body?.string("device_label")?.trim()
        if (code.isNullOrEmpty() || label.isNullOrEmpty() || code != pairingCode) {
            failedPairings.add(now)
            sendError(exchange, 400, "PAIRING_CODE_INVALID", "The pairing code is not valid")
            return
        }
        val device = Device(id = "dev-" + UUID.randomUUID().toString().take(8), label = label)
        val token = newToken()
        devices[token] = device
        log("paired device ${device.id} (${device.label})")
        sendJson(
            exchange,
            200,
            buildJsonObject {
                put("api_version", API_VERSION)
                put("pairing_protocol_version", 1)
                put("token_type", "Bearer")
                put("device_id", device.id)
                put("device_label", device.label)
                put("access_token", token)
            },
        )
    }

    // --- GET /api/v1/revisions -------------------------------------------------------------------

    private fun listRevisions(exchange: HttpExchange) {
        val latestMonth = revisions.mapNotNull { it.month }.maxOrNull()
        sendJson(
            exchange,
            200,
            buildJsonObject {
                put("api_version", API_VERSION)
                put(
                    "revisions",
                    buildJsonArray {
                        revisions.forEach { add(it.listingJson(isLatest = it.month != null && it.month == latestMonth)) }
                    },
                )
            },
        )
    }

    // --- GET /api/v1/revisions/{id}/{manifest|pdf|json} ------------------------------------------

    private fun download(exchange: HttpExchange, path: String) {
        val parts = path.removePrefix("/api/v1/revisions/").split('/')
        val revision = revisions.firstOrNull { it.id == parts.getOrNull(0) }
        if (parts.size != 2 || revision == null) {
            sendError(exchange, 404, "REVISION_NOT_FOUND", "No such revision")
            return
        }
        when (parts[1]) {
            "manifest" -> sendJson(exchange, 200, revision.manifestJson())
            "pdf" -> sendFile(exchange, revision.pdf, "application/pdf")
            "json" -> sendFile(exchange, revision.json, "application/json")
            else -> sendError(exchange, 404, "NOT_FOUND", "No such artifact")
        }
    }

    private fun sendFile(exchange: HttpExchange, file: File, contentType: String) {
        if (!file.isFile) {
            sendError(exchange, 503, "ARTIFACT_UNAVAILABLE", "The file is not available")
            return
        }
        // The bytes are read now, so a file changed after indexing is served as it is on disk.
        send(exchange, 200, file.readBytes(), contentType)
    }

    // --- POST /api/v1/device-stats ---------------------------------------------------------------

    private fun deviceStats(exchange: HttpExchange, device: Device) {
        val body = readJsonObject(exchange)
        val valid = body != null &&
            body.string("app_version") != null &&
            STATS_FLAGS.all { (body[it] as? JsonPrimitive)?.booleanOrNull != null }
        if (!valid) {
            sendError(exchange, 400, "BAD_REQUEST", "Malformed device stats")
            return
        }
        deviceStatsReports.add(device.id to body!!)
        log("device-stats from ${device.id}: $body")
        send(exchange, 204, null, null)
    }

    // --- Indexing --------------------------------------------------------------------------------

    private fun indexRevision(folder: File): IndexedRevision? {
        val pdf = folder.listFiles { f -> f.isFile && f.name.endsWith(".pdf", ignoreCase = true) }?.singleOrNull()
        val json = folder.listFiles { f -> f.isFile && f.name.endsWith(".json", ignoreCase = true) }?.singleOrNull()
        if (pdf == null || json == null) {
            log("skipping ${folder.name}: needs exactly one .pdf and one .json")
            return null
        }
        val props = java.util.Properties()
        File(folder, "revision.properties").takeIf { it.isFile }?.inputStream()?.use { props.load(it) }
        val pdfBytes = pdf.readBytes()
        val jsonBytes = json.readBytes()
        val validation = validatePrepared(jsonBytes.toString(Charsets.UTF_8))
        val uploadedAt = props.getProperty("uploaded_at") ?: Instant.ofEpochMilli(json.lastModified()).toString()
        val published = props.getProperty("published", "true").toBoolean()
        val publishedAt = if (published) props.getProperty("published_at") ?: uploadedAt else null
        val expiresAt = props.getProperty("expires_at")
            ?: Instant.parse(publishedAt ?: uploadedAt).plus(RETENTION_DAYS, ChronoUnit.DAYS).toString()
        return IndexedRevision(
            id = folder.name,
            pdf = pdf,
            json = json,
            pdfSha256 = sha256Hex(pdfBytes),
            pdfSize = pdfBytes.size.toLong(),
            jsonSha256 = sha256Hex(jsonBytes),
            jsonSize = jsonBytes.size.toLong(),
            pageCount = countPdfPages(pdfBytes),
            month = validation.period,
            errors = validation.errors,
            warnings = validation.warnings,
            uploadedAt = uploadedAt,
            publishedAt = publishedAt,
            expiresAt = expiresAt,
        ).also { log("indexed ${it.id}: month=${it.month} pages=${it.pageCount} errors=${it.errors.size}") }
    }

    private class Validation(val period: String?, val errors: List<String>, val warnings: List<Pair<String, String>>)

    /** Checks the prepared JSON against the shape the app reads (schedule block, employees, cells). */
    private fun validatePrepared(text: String): Validation {
        val errors = ArrayList<String>()
        val warnings = ArrayList<Pair<String, String>>()
        val schedule = runCatching { Json.parseToJsonElement(text).jsonObject["schedule"]!!.jsonObject }.getOrNull()
            ?: return Validation(null, listOf("no schedule object"), warnings)
        val period = schedule.string("period")
        val month = period?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
        if (month == null) errors += "period is not yyyy-MM"
        val employees = runCatching { schedule["employees"]!!.jsonArray }.getOrNull()
        if (employees == null || employees.isEmpty()) errors += "no employees"
        if (runCatching { schedule["page_grids"]!!.jsonArray }.isFailure) errors += "no page_grids"
        if (runCatching { schedule["observed_value_vocabulary"]!!.jsonArray }.isFailure) errors += "no vocabulary"
        val names = HashMap<String, Int>()
        employees?.forEachIndexed { i, element ->
            val employee = element as? JsonObject
            if (employee == null) {
                errors += "employee $i is not an object"
                return@forEachIndexed
            }
            listOf("employee_id", "display_name_raw", "grid_id").forEach { key ->
                if (employee.string(key).isNullOrBlank()) errors += "employee $i: no $key"
            }
            employee.string("display_name_raw")?.let { names[it.lowercase()] = (names[it.lowercase()] ?: 0) + 1 }
            val cells = employee["day_cells"] as? JsonArray
            if (cells == null) {
                errors += "employee $i: no day_cells"
                return@forEachIndexed
            }
            cells.forEach { cell ->
                val c = cell as? JsonObject
                val date = c?.string("date")
                val parsed = date?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
                if (parsed == null || (month != null && YearMonth.from(parsed) != month)) errors += "employee $i: bad date $date"
                val state = c?.string("state")
                if (state != "VALUE" && state != "BLANK") errors += "employee $i: bad state $state on $date"
            }
        }
        names.filterValues { it > 1 }.keys.forEach { warnings += "DUPLICATE_NAME" to "The name \"$it\" appears more than once" }
        return Validation(if (month != null) period else null, errors, warnings)
    }

    private inner class IndexedRevision(
        val id: String,
        val pdf: File,
        val json: File,
        val pdfSha256: String,
        val pdfSize: Long,
        val jsonSha256: String,
        val jsonSize: Long,
        val pageCount: Int,
        val month: String?,
        val errors: List<String>,
        val warnings: List<Pair<String, String>>,
        val uploadedAt: String,
        val publishedAt: String?,
        val expiresAt: String,
    ) {
        private fun path(artifact: String) = "/api/v1/revisions/$id/$artifact"

        private fun warningsJson() = buildJsonArray {
            warnings.forEach { (code, message) ->
                add(buildJsonObject { put("code", code); put("message", message) })
            }
        }

        fun listingJson(isLatest: Boolean) = buildJsonObject {
            put("revision_id", id)
            month?.let { put("schedule_month", it) }
            put("uploaded_at", uploadedAt)
            publishedAt?.let { put("published_at", it) }
            put("expires_at", expiresAt)
            put(
                "artifacts",
                buildJsonObject {
                    put("pdf", artifactJson(pdf.name, pdfSha256, pdfSize))
                    put("json", artifactJson(json.name, jsonSha256, jsonSize))
                },
            )
            put("page_count", pageCount)
            put("warnings", warningsJson())
            put(
                "identities",
                buildJsonObject {
                    put("manifest", manifestSchemaJson())
                    put("prepared_data_schema", contractJson()["prepared_data_schema"]!!)
                    put("preparation_profile", contractJson()["preparation_profile"]!!)
                    put("validator", contractJson()["validator"]!!)
                },
            )
            put(
                "downloads",
                buildJsonObject {
                    put("manifest", path("manifest"))
                    put("pdf", path("pdf"))
                    put("json", path("json"))
                },
            )
            put("is_latest", isLatest)
        }

        fun manifestJson() = buildJsonObject {
            put("manifest_schema", manifestSchemaJson())
            put("revision_id", id)
            put("source_pdf", artifactJson(pdf.name, pdfSha256, pdfSize))
            put(
                "prepared_json",
                buildJsonObject {
                    put("sha256", jsonSha256)
                    put("size_bytes", jsonSize)
                },
            )
            month?.let { put("schedule_period", it) }
            put("page_count", pageCount)
            put("contract", contractJson())
            put(
                "validation",
                buildJsonObject {
                    put("status", if (errors.isNotEmpty()) "INVALID" else if (warnings.isEmpty()) "VALID" else "VALID_WITH_WARNINGS")
                    put("error_count", errors.size)
                    put("accepted_warnings", warningsJson())
                },
            )
            put(
                "publication",
                buildJsonObject {
                    put("status", if (publishedAt != null) "published" else "draft")
                    put("uploaded_at", uploadedAt)
                    publishedAt?.let { put("published_at", it) }
                },
            )
            put("retention", buildJsonObject { put("expires_at", expiresAt) })
        }
    }

    private fun artifactJson(name: String, sha256: String, size: Long) = buildJsonObject {
        put("original_filename", name)
        put("sha256", sha256)
        put("size_bytes", size)
    }

    private fun manifestSchemaJson() = buildJsonObject {
        put("name", "scheduleapp-revision-manifest")
        put("version", "1.0.0")
        put("schema_id", "scheduleapp-revision-manifest/1.0.0")
    }

    /** The preparation contract this server checks prepared files against (see [validatePrepared]). */
    private fun contractJson() = buildJsonObject {
        put(
            "prepared_data_schema",
            buildJsonObject {
                put("id", "scheduleapp-prepared-data")
                put("version", "1.1.0")
                put("sha256", sha256Hex(PREPARED_SCHEMA_RULES.toByteArray()))
            },
        )
        put(
            "preparation_profile",
            buildJsonObject {
                put("id", "scheduleserver-stub-profile")
                put("version", "1")
                put("sha256", sha256Hex(PREPARATION_PROFILE.toByteArray()))
            },
        )
        put(
            "validator",
            buildJsonObject {
                put("name", "scheduleserver-stub-validator")
                put("version", "1")
                put("package_sha256", sha256Hex((PREPARED_SCHEMA_RULES + PREPARATION_PROFILE).toByteArray()))
                put("entrypoint_sha256", sha256Hex("validatePrepared".toByteArray()))
            },
        )
    }

    // --- Plumbing --------------------------------------------------------------------------------

    private fun readJsonObject(exchange: HttpExchange): JsonObject? =
        runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) as? JsonObject
        }.getOrNull()

    private fun sendJson(exchange: HttpExchange, status: Int, body: JsonElement) =
        send(exchange, status, body.toString().toByteArray(), "application/json")

    private fun sendError(exchange: HttpExchange, status: Int, code: String, message: String) {
        log("  -> $status $code")
        sendJson(
            exchange,
            status,
            buildJsonObject {
                put("error", buildJsonObject { put("code", code); put("message", message) })
            },
        )
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?, contentType: String?) {
        contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun createKeyStores() {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "scheduleserver", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", keyStoreFile.path,
            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
        }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("scheduleserver", keyStore.getCertificate("scheduleserver"))
        trustStoreFile.outputStream().use { trust.store(it, STORE_PASSWORD.toCharArray()) }
    }

    private class Device(val id: String, val label: String)

    companion object {
        private const val API_VERSION = "1"
        private const val STORE_PASSWORD = "scheduleserver"
        private const val MAX_FAILED_PAIRINGS = 5
        private const val RATE_WINDOW_SECONDS = 60L
        private const val RETENTION_DAYS = 90L
        private val STATS_FLAGS = listOf(
            "widget_next_day_placed", "widget_roster_calendar_placed", "alarms_unlocked",
            "toolbox_unlocked", "auto_update_check_enabled",
        )
        private const val PREPARED_SCHEMA_RULES =
            "schedule{period:yyyy-MM,employees[employee_id,display_name_raw,grid_id,day_cells[date in period," +
                "state VALUE|BLANK]],page_grids[],observed_value_vocabulary[]}"
        private const val PREPARATION_PROFILE = "one PDF page grid per employee row; dates ISO-8601"

        fun newPairingCode(): String {
            val random = SecureRandom()
            return (1..8).map { PAIRING_ALPHABET[random.nextInt(PAIRING_ALPHABET.length)] }.joinToString("")
        }

        private const val PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        private fun newToken(): String {
            val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Counts page objects (`/Type /Page`, not `/Pages`) in the PDF. */
        fun countPdfPages(bytes: ByteArray): Int =
            Regex("/Type\\s*/Page(?![A-Za-z])").findAll(bytes.toString(Charsets.ISO_8859_1)).count()

        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun log(message: String) = println("[scheduleserver] $message")
    }
}

/**
 * Starts the stand-in: `main [--dir revisions] [--port 8444] [--code PAIRINGCODE]
 * [--add-to-trust-store FILE [--trust-store-password changeit]]`. Prints the base URL, the pairing
 * code, the pairing QR text (and writes it as a PNG) and the trust store path. With
 * --add-to-trust-store its certificate is also added to that PKCS12 store (for example the vendor
 * site stand-in's target/vendorsite/truststore.p12, which the app's start command trusts).
 */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val dir = File(arg("--dir") ?: "stubs/scheduleserver/revisions")
    val stub = ScheduleServerStub(
        revisionsDir = dir,
        pairingCode = arg("--code") ?: ScheduleServerStub.newPairingCode(),
        port = arg("--port")?.toInt() ?: 0,
    )
    arg("--add-to-trust-store")?.let { stub.addCertificateTo(File(it), arg("--trust-store-password") ?: "changeit") }
    val qr = stub.writePairingQrPng(File(System.getProperty("java.io.tmpdir"), "scheduleserver-pairing-qr.png"))
    println("Schedule server stand-in on ${stub.baseUrl}")
    println("Pairing code: ${stub.pairingCode}")
    println("Pairing QR text: ${stub.pairingPayload}")
    println("Pairing QR image: $qr")
    println("Trust store (PKCS12, password ${stub.trustStorePassword}): ${stub.trustStoreFile}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    Thread.currentThread().join()
}
