package com.selleren.ntplayer.stubs.provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an IPTV provider, on 127.0.0.1 only: get.php (POST form or GET query), player_api.php,
 * a plain M3U at /playlist.m3u, streams under /live, /movie and /series, artwork under /art. Answers
 * are computed from the catalogue file and the request. URLs it hands out use [hostName], which a
 * hosts file (stubs/host/hosts) maps to 127.0.0.1, since the app refuses artwork on local hosts.
 */
class ProviderStandIn(
    catalogFile: File = File("stubs/provider/catalog.json"),
    private val hostName: String = "provider.test",
    port: Int = 0,
) : AutoCloseable {
    private val catalog = ProviderCatalog(catalogFile)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every request's path, stream credentials masked as `*`, with its action if any; tests read it. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://$hostName:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().decodeToString())
        val parts = path.trim('/').split('/')
        val stream = parts.size == 4 && parts[0] in STREAM_KINDS
        val logged = if (stream) "/${parts[0]}/*/*/${parts[3]}" else path + params["action"]?.let { "?action=$it" }.orEmpty()
        requests += logged
        println("provider stand-in: ${exchange.requestMethod} $logged")
        val (user, pass) = if (stream) parts[1] to parts[2] else params["username"] to params["password"]
        val answer = when {
            (stream || path in API_PATHS) && !catalog.accepts(user, pass) -> Answer(401, "text/plain", "unauthorised".toByteArray())
            path == "/get.php" -> m3u(catalog.m3u(baseUrl, user!!, pass!!, if (params["output"] in HLS_OUTPUTS) "m3u8" else "ts"))
            path == "/playlist.m3u" -> m3u(catalog.m3u(baseUrl, catalog.username, catalog.password, "ts"))
            // A request with no action or an unknown one gets 404 here, but a real Xtream panel
            // answers a bare login with user and server info.
            path == "/player_api.php" -> catalog.api(baseUrl, params)?.let { Answer(200, "application/json", it.toByteArray()) }
            stream && catalog.hasStream(parts[0], parts[3]) -> if (parts[3].endsWith(".m3u8")) {
                Answer(200, "application/vnd.apple.mpegurl", ProviderPlaceholders.hlsPlaylist(parts[3]))
            } else {
                Answer(200, "video/mp2t", ProviderPlaceholders.clip())
            }
            path.startsWith("/art/") && path.endsWith(".png") -> Answer(200, "image/png", ProviderPlaceholders.png(path))
            else -> null
        } ?: Answer(404, "text/plain", "not found".toByteArray())
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    private fun m3u(text: String) = Answer(200, "audio/x-mpegurl", text.toByteArray())

    /** Query string or urlencoded form body as name -> value. */
    private fun form(encoded: String?): Map<String, String> = encoded.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }

    private class Answer(val status: Int, val type: String, val body: ByteArray)

    companion object {
        private val STREAM_KINDS = setOf("live", "movie", "series")
        private val API_PATHS = setOf("/get.php", "/player_api.php")
        private val HLS_OUTPUTS = setOf("m3u8", "hls")

        /** Starts the stand-in by hand: `[port] [host name]`; it serves until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val provider = ProviderStandIn(hostName = args.getOrElse(1) { "provider.test" }, port = args.getOrNull(0)?.toInt() ?: 8080)
            println("provider stand-in at ${provider.baseUrl} (user ${provider.catalog.username})")
        }
    }
}
