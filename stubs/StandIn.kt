/*
 * Stand-in for the outside services the launcher calls; not part of the app. One HTTPS server on
 * port 443 of the address stubs/hosts gives the name stand-in (127.0.0.1), with a self-signed
 * certificate made during the build (target/stand-in.p12). Runs reach it, never the real hosts, because the JVM is given stubs/hosts as its hosts file
 * (-Djdk.net.hosts.file) and the certificate as its trust store; the code keeps the services' real
 * addresses. Each service is a handler for its host name, listed in `services`; it works its answer
 * out from the request.
 */
package app.elveto.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIn {
    /** One request as a service sees it. */
    class Call(val method: String, val host: String, val path: String, val query: Map<String, String>,
               val headers: Map<String, String>, val body: ByteArray) {
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = headers[name.lowercase()]
    }

    class Answer(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
        constructor(code: Int, type: String, text: String) : this(code, type, text.toByteArray())
    }

    fun json(text: String, code: Int = 200) = Answer(code, "application/json", text)

    /** A service answers the calls to its host; null is a 404. */
    interface Service {
        val host: String
        fun answer(c: Call): Answer?
    }

    private val services: List<Service> by lazy {
        listOf<Service>(
            YouTube, YouTubeThumbs,
            Drive,
            Model, Claude,
            Weather, Places,
            Trending, Overpass("overpass-api.de"), Overpass("overpass.kumi.systems"), Releases,
        )
    }

    private var server: HttpsServer? = null

    /**
     * Starts the server once; later calls do nothing. Every test runs in one Robolectric sandbox
     * (one SDK, native graphics for all), so there is one copy of this object and its services.
     */
    @Synchronized fun start() {
        if (server != null) return
        val pass = "standin".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore", "target/stand-in.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("stand-in"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            createContext("/") { ex -> handle(ex) }
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val call = Call(ex.requestMethod, host, ex.requestURI.path, query, headers, ex.requestBody.readBytes())
        val a = try { services.firstOrNull { it.host == host }?.answer(call) }
                catch (e: Exception) { Answer(500, "text/plain", e.toString()) }
                ?: Answer(404, "text/plain", "no stand-in for $host${call.path}")
        a.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
        ex.responseBody.use { it.write(a.body) }
    }
}
