// Stand-in for the operator's ad server, which is not rebuilt here: a static HTTP file server on
// 127.0.0.1 that serves the files of one folder (a pool document and its creatives), with an
// ETag taken from each file's content, 304 for a matching If-None-Match and 404 for a missing file.
package com.welralor.ads.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class PoolServer(private val root: File, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL the folder is served at, ending in a slash. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path.removePrefix("/"))
                if (!file.isFile) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val bytes = file.readBytes()
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                val etag = "\"" + digest.joinToString("") { b -> "%02x".format(b) } + "\""
                it.responseHeaders.add("ETag", etag)
                if (it.requestHeaders.getFirst("If-None-Match") == etag) {
                    it.sendResponseHeaders(304, -1)
                } else {
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
