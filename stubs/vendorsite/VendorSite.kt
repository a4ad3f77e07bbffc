/*
 * Stand-in for the vendor update site https://vendor.example/apps/schedule/ (version.json,
 * qr/ScheduleApp_QR.png and the update APK ScheduleApp.apk), an outside host that cannot be had here.
 *
 * It serves the files of one folder over HTTPS, under /apps/schedule/. The app's URLs name the fixed
 * host vendor.example, so the stand-in is reached as an HTTPS proxy on 127.0.0.1: a client started
 * with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT sends "CONNECT vendor.example:443", and the
 * stand-in answers that tunnel itself with TLS, under a self-signed certificate for vendor.example
 * made by keytool. The certificate is written to a PKCS12 trust store (password "changeit") for
 * -Djavax.net.ssl.trustStore.
 */
package stubs.vendorsite

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Serves the files of siteDir over HTTPS as if from SITE_HOST, acting as a proxy on 127.0.0.1.
 * Each accepted connection must begin with a CONNECT to SITE_HOST:443. After that, the same socket
 * is wrapped in TLS under a self-signed certificate that keytool makes on first use. Only one GET
 * or HEAD request under SITE_PATH is answered before the tunnel closes. Construction writes
 * trustStore, so a client can trust the certificate only once the object exists.
 */
const val SITE_HOST = "vendor.example"
const val SITE_PATH = "/apps/schedule/"
const val STORE_PASSWORD = "changeit"

class VendorSite(private val siteDir: File, private val keyDir: File, port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** Trust store holding the site's certificate. */
    val trustStore = File(keyDir, "truststore.p12")

    /** Number of tunnels opened to the site so far. */
    val connections = AtomicInteger()

    private val sslContext: SSLContext = makeSslContext()

    init {
        thread(isDaemon = true, name = "vendor-site") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serveTunnel(it) } } }
            }
        }
    }

    override fun close() = server.close()

    private fun makeSslContext(): SSLContext {
        val keyStore = File(keyDir, "vendor-site.p12")
        if (!keyStore.isFile) {
            keyDir.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val exit = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=$SITE_HOST", "-ext", "SAN=dns:$SITE_HOST",
                "-storetype", "PKCS12", "-keystore", keyStore.path,
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            check(exit == 0) { "keytool failed" }
        }
        val keys = loadStore(keyStore)
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("site", keys.getCertificate("site"))
        trustStore.outputStream().use { trust.store(it, STORE_PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, STORE_PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun loadStore(file: File) = KeyStore.getInstance("PKCS12").apply {
        file.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
    }

    private fun serveTunnel(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val head = readHead(input)
        val target = head.firstOrNull()?.split(" ")
        if (target == null || target[0] != "CONNECT" || target.getOrNull(1) != "$SITE_HOST:443") {
            socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        connections.incrementAndGet()
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val tls = sslContext.socketFactory.createSocket(socket, SITE_HOST, 443, false) as SSLSocket
        tls.useClientMode = false
        tls.use { serveRequest(BufferedInputStream(it.inputStream), it.outputStream) }
    }

    private fun serveRequest(input: InputStream, output: OutputStream) {
        val request = readHead(input).firstOrNull()?.split(" ") ?: return
        val method = request[0]
        val path = request.getOrNull(1).orEmpty().substringBefore('?')
        val file = path.removePrefix(SITE_PATH).takeIf { path.startsWith(SITE_PATH) }
            ?.let { File(siteDir, it.ifEmpty { "index.html" }) }
            ?.takeIf { it.isFile && it.canonicalPath.startsWith(siteDir.canonicalPath + File.separator) }
        if (file == null || (method != "GET" && method != "HEAD")) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        } else {
            output.write(
                ("HTTP/1.1 200 OK\r\nContent-Type: ${contentType(file.name)}\r\n" +
                    "Content-Length: ${file.length()}\r\nConnection: close\r\n\r\n").toByteArray(),
            )
            if (method == "GET") file.inputStream().use { it.copyTo(output) }
        }
        output.flush()
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "json" -> "application/json"
        "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        "html" -> "text/html"
        else -> "application/octet-stream"
    }

    /** Reads the request or CONNECT line and its headers, up to the blank line. */
    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return lines
            if (c == '\n'.code) {
                val text = line.toString().trimEnd('\r')
                if (text.isEmpty()) return lines
                lines += text
                line.clear()
            } else {
                line.append(c.toChar())
            }
        }
    }
}

/**
 * Usage: VendorSite [SITE_DIR] [PORT] [KEY_DIR]; defaults stubs/vendorsite/site, 8443, target/vendorsite.
 * Prints the JVM options that point a client at it.
 */
fun main(args: Array<String>) {
    val siteDir = File(args.getOrElse(0) { "stubs/vendorsite/site" })
    val keyDir = File(args.getOrElse(2) { "target/vendorsite" })
    val site = VendorSite(siteDir, keyDir, args.getOrElse(1) { "8443" }.toInt())
    println("Serving ${siteDir.absolutePath} as https://$SITE_HOST$SITE_PATH")
    println(
        "Client options: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=${site.port} " +
            "-Djavax.net.ssl.trustStore=${site.trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD",
    )
    Thread.currentThread().join()
}
