/*
 * A JUnit rule around the VendorSite server. before() fills a temporary site directory with
 * version.json and an APK, starts the server, loads its trust store into a TLS context, and points
 * the JVM's HTTPS proxy properties and default socket factory at it. after() undoes each of those
 * steps. Tests use apkBytes to compare downloads, serve() to change the listing, and site.close()
 * to cut the network.
 */
package com.dalrerex.scheduleapp.shell

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import stubs.vendorsite.STORE_PASSWORD
import stubs.vendorsite.VendorSite

/**
 * Runs the vendor-site stand-in on a free port, serving version.json (see [serve]) and an APK, and
 * points the JVM's HTTPS at it: proxy properties, and its certificate for URL connections. [engine]
 * is a Ktor engine that reaches it.
 */
class VendorSiteRule : ExternalResource() {
    private val dir = TemporaryFolder()
    lateinit var site: VendorSite
    lateinit var siteDir: File
    /**
     * The downloaded file is compared against this known content, in which byte i holds i mod 251.
     */
    val apkBytes = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * The default factory is captured when the rule is built, so that after() can put it back.
     */
    private val previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var trustManager: X509TrustManager
    private lateinit var sslContext: SSLContext

    override fun before() {
        dir.create()
        siteDir = dir.newFolder("site")
        // By default 25 is latest, and 24 and 23 are in the history.
        serve(25, 24, 23)
        File(siteDir, "ScheduleApp.apk").writeBytes(apkBytes)
        site = VendorSite(siteDir, dir.newFolder("keys"))
        // The trust store the site wrote is loaded as PKCS12 using STORE_PASSWORD. The first trust
        // manager is taken as the X509 one.
        val trust = KeyStore.getInstance("PKCS12").apply {
            site.trustStore.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
        }
        trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trust) }.trustManagers[0] as X509TrustManager
        sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        // These properties send HTTPS traffic from URL connections to the site's loopback port.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", site.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun after() {
        site.close()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
        dir.delete()
    }

    /** Serves a version.json listing [versionCodes]; the first is "latest". */
    fun serve(vararg versionCodes: Int) {
        // For example, serve(23, 22) writes a latest entry with version "0.23", versionCode 23 and
        // note "Change 23", and a history holding only the 22 entry. At least one code is needed,
        // because entries[0] is read.
        val entries = versionCodes.map { """{"version": "0.$it", "versionCode": $it, "notes": ["Change $it"]}""" }
        File(siteDir, "version.json").writeText("""{"latest": ${entries[0]}, "history": [${entries.drop(1).joinToString()}]}""")
    }

    /**
     * Each call builds a new engine with the same proxy and trust as the JVM settings. It can only
     * be called after before() has run.
     */
    fun engine(): HttpClientEngine = OkHttp.create {
        preconfigured = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", site.port)))
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .build()
    }
}
