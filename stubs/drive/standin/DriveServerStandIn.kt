// Stand-in for Google Drive's server: the Drive v3 REST calls DriveBackup's Drive client makes
// (files.list with a mimeType query, files.create as a resumable upload, files.get with alt=media,
// files.delete), served on a loopback port from memory. Point a client at it with
// Drive.Builder(...).setRootUrl(start()).
package drive.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

class DriveServerStandIn {

    private class StoredFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, val content: ByteArray)

    private class Upload(val metadata: JsonObject, val mediaType: String?) {
        val received = ByteArrayOutputStream()
    }

    private val files = LinkedHashMap<String, StoredFile>()
    private val uploads = HashMap<String, Upload>()
    private var nextId = 1
    private var server: HttpServer? = null
    private var rootUrl = ""

    /** Starts serving and returns the root URL, "http://127.0.0.1:PORT/". */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        rootUrl = "http://127.0.0.1:" + httpServer.address.port + "/"
        return rootUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = parseQuery(exchange.requestURI.rawQuery)
            val method = exchange.requestMethod
            when {
                path == "/drive/v3/files" && method == "GET" -> list(exchange, query)
                path == "/upload/drive/v3/files" && method == "POST" && query["uploadType"] == "resumable" -> startResumable(exchange)
                path == "/upload/drive/v3/files" && method == "PUT" -> resumableChunk(exchange, query["upload_id"])
                path.startsWith("/drive/v3/files/") && method == "GET" -> get(exchange, path.substring(16))
                path.startsWith("/drive/v3/files/") && method == "DELETE" -> delete(exchange, path.substring(16))
                else -> error(exchange, 404, "No such endpoint: $method $path")
            }
        } catch (e: Exception) {
            error(exchange, 400, e.toString())
        } finally {
            exchange.close()
        }
    }

    /** In one page, the files of the query's mimeType = 'value', or all of them without a query. */
    private fun list(exchange: HttpExchange, query: Map<String, String>) {
        val mimeType = query["q"]?.let {
            Regex("\\s*mimeType\\s*=\\s*'([^']*)'\\s*").matchEntire(it)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("Unsupported query: $it")
        }
        // Drive pages its results through pageSize and nextPageToken and accepts a full query
        // language. Here every match comes back in one page with no nextPageToken, and any q other
        // than a single mimeType equality fails with 400.
        val matching = files.values.filter { mimeType == null || it.mimeType == mimeType }
        sendJson(exchange, 200, mapOf("kind" to "drive#fileList", "files" to matching.map { describe(it) }))
    }

    private fun startResumable(exchange: HttpExchange) {
        val body = String(body(exchange), Charsets.UTF_8)
        val metadata = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val uploadId = "upload" + nextId++
        uploads[uploadId] = Upload(metadata, exchange.requestHeaders.getFirst("X-Upload-Content-Type"))
        exchange.responseHeaders.add("Location", rootUrl + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId)
        exchange.sendResponseHeaders(200, -1)
    }

    // Content-Range ends in the total length once the client knows it, else in an asterisk; the
    // file is made when all of it has arrived.
    private fun resumableChunk(exchange: HttpExchange, uploadId: String?) {
        val upload = uploads[uploadId] ?: return error(exchange, 404, "No such upload: $uploadId")
        upload.received.write(body(exchange))
        val total = exchange.requestHeaders.getFirst("Content-Range")?.substringAfter('/', "*")?.trim()
        val received = upload.received.size()
        if (total != null && total != "*" && received >= total.toLong()) {
            uploads.remove(uploadId)
            sendJson(exchange, 200, describe(create(upload.metadata, upload.mediaType, upload.received.toByteArray())))
        } else {
            if (received > 0) exchange.responseHeaders.add("Range", "bytes=0-" + (received - 1))
            exchange.sendResponseHeaders(308, -1)
        }
    }

    private fun create(metadata: JsonObject, mediaType: String?, content: ByteArray): StoredFile {
        val id = "standin" + nextId++
        val parents = metadata.getAsJsonArray("parents")?.map { it.asString } ?: listOf("root")
        val file = StoredFile(id, metadata.get("name")?.asString ?: "Untitled",
            metadata.get("mimeType")?.asString ?: mediaType ?: "application/octet-stream", parents, content)
        files[id] = file
        return file
    }

    /** The content (DriveBackup asks with alt=media), or the part a "bytes=first-last" Range asks for. */
    private fun get(exchange: HttpExchange, id: String) {
        val file = files[id] ?: return error(exchange, 404, "File not found: $id")
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        exchange.responseHeaders.add("Content-Type", file.mimeType)
        // The content is sent whether or not alt=media is asked for, whereas Drive answers a get
        // without it with the file's metadata as JSON.
        if (range == null || file.content.isEmpty()) return send(exchange, 200, file.content)
        // A start past the end is clamped to the last byte, where an HTTP server following the
        // Range rules would answer 416. With 10 bytes and "bytes=20-", first and last both become
        // 9, and one byte is sent with status 206.
        val first = range.groupValues[1].toInt().coerceAtMost(file.content.size - 1)
        val last = (range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE).coerceAtMost(file.content.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/" + file.content.size)
        send(exchange, 206, file.content.copyOfRange(first, last + 1))
    }

    private fun delete(exchange: HttpExchange, id: String) {
        if (files.remove(id) == null) return error(exchange, 404, "File not found: $id")
        exchange.sendResponseHeaders(204, -1)
    }

    private fun describe(file: StoredFile): Map<String, Any> =
        linkedMapOf("kind" to "drive#file", "id" to file.id, "name" to file.name, "mimeType" to file.mimeType, "parents" to file.parents)

    private fun error(exchange: HttpExchange, code: Int, message: String) {
        sendJson(exchange, code, mapOf("error" to mapOf("code" to code, "message" to message)))
    }

    private fun sendJson(exchange: HttpExchange, code: Int, body: Any) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        send(exchange, code, Gson().toJson(body).toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The client gzips what it sends unless told not to. */
    private fun body(exchange: HttpExchange): ByteArray {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        return (if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody).readBytes()
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        return rawQuery.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}
