/*
 * Stand-in for Google Drive's REST API (v3), a server that can't be had here: a small working
 * replacement, files kept in memory, answering exactly the calls GoogleDrive makes. about; files
 * list and search by the three `q` forms it sends, with paging; get with fields and alt=media;
 * folder create; the resumable upload (POST metadata, then PUT to the Location); PATCH trashed.
 * A bearer token is needed; one the host marked expired gets a 401, and an upload past [quotaBytes]
 * a 403 storageQuotaExceeded.
 *
 * Alone: `mvn -q exec:java -Dexec.mainClass=standin.DriveServerKt -Dexec.args="8081"`.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class DriveServer(port: Int = 0, var email: String = "ada@example.com", var quotaBytes: Long = Long.MAX_VALUE) {
    class File(
        val id: String,
        val name: String,
        val mimeType: String,
        val parents: List<String>,
        val appProperties: Map<String, String>,
        var trashed: Boolean = false,
        var bytes: ByteArray = ByteArray(0),
    )

    private class Fail(val status: Int, val reason: String) : Exception(reason)

    private val files = mutableListOf<File>()
    private val uploads = mutableMapOf<String, File>()
    private val expired = mutableSetOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> synchronized(this@DriveServer) { handle(exchange) } }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /** Marks [token] expired, as Google does after an hour. */
    @Synchronized fun expire(token: String) = expired.add(token)

    /** The files that are not in the trash. */
    @Synchronized fun liveFiles(): List<File> = files.filter { !it.trashed }

    /** Forgets every file, upload and expired token, as a new account would start. */
    @Synchronized fun reset() {
        files.clear()
        uploads.clear()
        expired.clear()
        quotaBytes = Long.MAX_VALUE
    }

    /** Everything, the trash included. */
    @Synchronized fun allFiles(): List<File> = files.toList()

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (fail: Fail) {
            fail.status to """{"error":{"code":${fail.status},"errors":[{"reason":"${fail.reason}"}],"message":"${fail.reason}"}}"""
        }
        send(exchange, status, if (body is ByteArray) body else body.toString().toByteArray())
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val query = query(exchange)
        val method = exchange.requestMethod
        // The PUT of a resumable upload carries its session in the address, not a token.
        if (method == "PUT" && path == "/upload/drive/v3/files") return finishUpload(query["upload_id"], exchange)

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank() || token in expired) throw Fail(401, "authError")

        val id = path.removePrefix("/drive/v3/files/").takeIf { it != path && '/' !in it }
        return when {
            // Answers with only the user's emailAddress and reads no fields parameter, whereas
            // Drive requires fields on about and returns what it names.
            method == "GET" && path == "/drive/v3/about" -> 200 to buildJsonObject {
                put("user", buildJsonObject { put("emailAddress", email) })
            }
            method == "GET" && path == "/drive/v3/files" -> list(query)
            method == "POST" && path == "/drive/v3/files" -> {
                val meta = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val folder = fileOf(meta)
                files += folder
                200 to buildJsonObject { put("id", folder.id) }
            }
            method == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val size = exchange.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull() ?: 0
                if (used() + size > quotaBytes) throw Fail(403, "storageQuotaExceeded")
                val meta = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val session = UUID.randomUUID().toString()
                uploads[session] = fileOf(meta)
                exchange.responseHeaders.add("Location", "$url/upload/drive/v3/files?uploadType=resumable&upload_id=$session")
                200 to ""
            }
            id != null -> {
                val file = files.firstOrNull { it.id == id } ?: throw Fail(404, "notFound")
                // Only GET and PATCH are answered for a file here, so any other method, DELETE
                // included, gets a 405, whereas Drive deletes the file on DELETE.
                when (method) {
                    "GET" -> if (query["alt"] == "media") 200 to file.bytes else 200 to describe(file)
                    "PATCH" -> {
                        val change = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                        change["trashed"]?.jsonPrimitive?.boolean?.let { file.trashed = it }
                        200 to buildJsonObject { put("id", file.id) }
                    }
                    else -> throw Fail(405, "methodNotAllowed")
                }
            }
            else -> throw Fail(404, "notFound")
        }
    }

    private fun used() = files.sumOf { it.bytes.size.toLong() }

    private fun fileOf(meta: JsonObject) = File(
        UUID.randomUUID().toString().replace("-", ""),
        meta["name"]?.jsonPrimitive?.content.orEmpty(),
        meta["mimeType"]?.jsonPrimitive?.content.orEmpty(),
        meta["parents"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        meta["appProperties"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty(),
    )

    private fun finishUpload(session: String?, exchange: HttpExchange): Pair<Int, Any> {
        val file = uploads.remove(session) ?: throw Fail(404, "notFound")
        file.bytes = exchange.requestBody.readBytes()
        if (used() + file.bytes.size > quotaBytes) throw Fail(403, "storageQuotaExceeded")
        files += file
        return 200 to buildJsonObject { put("id", file.id) }
    }

    /**
     * Always gives id, name, trashed and appProperties, whatever the fields parameter asks for,
     * whereas Drive returns just the fields requested.
     */
    private fun describe(file: File) = buildJsonObject {
        put("id", file.id)
        put("name", file.name)
        put("trashed", file.trashed)
        put("appProperties", JsonObject(file.appProperties.mapValues { JsonPrimitive(it.value) }))
    }

    /** The three `q` forms GoogleDrive sends, each with `and trashed = false`. */
    private fun list(query: Map<String, String>): Pair<Int, Any> {
        val q = query["q"].orEmpty()
        val quoted = "'((?:[^'\\\\]|\\\\.)*)'"
        fun unquote(text: String) = text.replace(Regex("\\\\(.)"), "$1")
        // Any q other than these three exact forms is rejected with 400 invalidQuery, whereas
        // Drive parses its full query language.
        val match: (File) -> Boolean = Regex("^$quoted in parents and trashed = false$").find(q)?.let { m ->
            { file: File -> unquote(m.groupValues[1]) in file.parents }
        } ?: Regex("^appProperties has \\{ key=$quoted and value=$quoted \\} and trashed = false$").find(q)?.let { m ->
            { file: File -> file.appProperties[unquote(m.groupValues[1])] == unquote(m.groupValues[2]) }
        } ?: Regex("^name = $quoted and mimeType = $quoted and trashed = false$").find(q)?.let { m ->
            { file: File -> file.name == unquote(m.groupValues[1]) && file.mimeType == unquote(m.groupValues[2]) }
        } ?: throw Fail(400, "invalidQuery")
        val found = files.filter { !it.trashed && match(it) }
        val from = query["pageToken"]?.toIntOrNull() ?: 0
        val size = query["pageSize"]?.toIntOrNull() ?: 100
        val page = found.drop(from).take(size)
        return 200 to buildJsonObject {
            putJsonArray("files") { page.forEach { add(describe(it)) } }
            // The page token is the plain offset into the matches, unlike the opaque tokens Drive
            // hands out.
            if (from + size < found.size) put("nextPageToken", (from + size).toString())
        }
    }
}

fun main(args: Array<String>) {
    val server = DriveServer(args.getOrNull(0)?.toInt() ?: 8081)
    println("Google Drive stand-in at ${server.url}")
}
