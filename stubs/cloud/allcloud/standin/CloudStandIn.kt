/*
 * Stand-in for the Google Drive v3 and Microsoft Graph web services and their OAuth token endpoints (sign-in is
 * not rebuilt: a code is exchanged for tokens, nothing more). One in-memory server on this machine, reached at
 * the code's own https URLs: install() makes it the JVM's https proxy (it answers CONNECT and speaks TLS with a
 * certificate for those hosts) and trusts its root certificate. It stores the files it is given and does the
 * real work on them: listings (in pages, as the services send them), folders, deletes, resumable uploads,
 * ranged downloads, quotas.
 */
package allcloud.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class CloudStandIn(val googleUser: String = "ann@gmail.example", val oneDriveUser: String = "bob@outlook.example") {

    class Item(val id: String, var name: String, var parent: String, val folder: Boolean, var mimeType: String?) {
        var bytes = ByteArray(0)
        val created: Instant = Instant.now()
        var modified: Instant = created
    }

    /** An upload session: the item it makes once all bytes are in. */
    class Upload(val name: String, val parent: String, val mimeType: String?, val buffer: Buffer = Buffer())

    private val gson = Gson()
    private val ids = AtomicInteger()
    val google = ConcurrentHashMap<String, Item>()
    val oneDrive = ConcurrentHashMap<String, Item>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val tokens = ConcurrentHashMap<String, String>()
    val capacity = 15L * 1024 * 1024 * 1024
    val server = MockWebServer()

    fun nextId(prefix: String) = prefix + ids.incrementAndGet()

    /** Puts a file or folder (bytes == null) into a drive's store and returns its id. */
    fun put(store: MutableMap<String, Item>, parent: String, name: String, bytes: ByteArray? = null, mimeType: String? = null): String {
        val item = Item(nextId("i"), name, parent, bytes == null, if (bytes == null && store === google) FOLDER else mimeType)
        if (bytes != null) item.bytes = bytes
        store[item.id] = item
        return item.id
    }

    /** Starts the server and points the JVM's https traffic and trust at it. */
    fun install(): CloudStandIn {
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(root).apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate()).build()
        val clientCertificates = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build()
        server.useHttps(serverCertificates.sslSocketFactory(), true)
        server.setProtocols(listOf(Protocol.HTTP_1_1))
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "CONNECT") MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                else try { route(request) } catch (e: Exception) { json(500, JsonObject().apply { addProperty("error", e.toString()) }) }
        }
        server.start()

        val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", root.certificate()) }
        val file = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
        return this
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")!!.substringBefore(':')
        val url = HttpUrl.get("https://$host${request.path}")
        val path = url.encodedPath()
        if (path.endsWith("/token")) return token(request)
        if (host == "files.1drv.example") return content(oneDrive[path.removePrefix("/")], request, "https://$host$path")
        // An upload session's URL is its own key; everything else wants a token the stand-in gave out.
        val session = url.queryParameter("upload_id") != null || path.startsWith("/upload/upload-")
        val token = url.queryParameter("access_token") ?: request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (!session && (token == null || !tokens.containsKey(token))) return json(401, JsonObject().apply { addProperty("error", "invalid token") })
        return if (host == "graph.microsoft.com") graph(request, url, path) else drive(request, url, path)
    }

    /** Both token endpoints: an authorization code or a refresh token buys an access token. */
    private fun token(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // Any non-empty code or refresh token buys a token, even one never issued. The real
        // endpoints reject codes and refresh tokens they did not give out.
        if (form["code"].isNullOrEmpty() && form["refresh_token"].isNullOrEmpty()) return json(400, JsonObject().apply { addProperty("error", "invalid_grant") })
        val host = request.getHeader("Host")!!
        val access = nextId("token-")
        tokens[access] = if (host.startsWith("login.microsoftonline.com")) oneDriveUser else googleUser
        return json(200, JsonObject().apply {
            addProperty("access_token", access)
            addProperty("token_type", "Bearer")
            // Tokens are never removed from the map, so they never expire here despite the stated
            // hour, unlike on the real services.
            addProperty("expires_in", 3600)
            addProperty("refresh_token", "refresh-$access")
        })
    }

    // ---- Google Drive v3 ----

    private fun drive(request: RecordedRequest, url: HttpUrl, path: String): MockResponse {
        val segments = url.pathSegments()
        return when {
            path == "/v1/userinfo" -> json(200, JsonObject().apply { addProperty("email", googleUser) })
            path == "/drive/v3/about" -> json(200, JsonObject().apply {
                add("storageQuota", JsonObject().apply {
                    addProperty("limit", capacity.toString())
                    addProperty("usage", google.values.sumOf { it.bytes.size.toLong() }.toString())
                })
            })
            path == "/drive/v3/files" && request.method == "GET" -> {
                // Only a q naming a parent is understood. Without one, the !! throws and the
                // caller gets 500, whereas Drive lists the user's files with no q at all.
                val parent = Regex("'(.*)' in parents").find(url.queryParameter("q") ?: "")!!.groupValues[1]
                val fields = Regex("files\\((.*)\\)").find(url.queryParameter("fields") ?: "")?.groupValues?.get(1)
                    ?.split(',')?.map { it.trim() }?.toSet()
                val (items, next) = page(google.values.filter { it.parent == parent }, url.queryParameter("pageToken"), url.queryParameter("pageSize"), 100)
                json(200, JsonObject().apply {
                    add("files", JsonArray().apply { items.forEach { add(googleJson(it, fields)) } })
                    // As the service does, the token is sent only where the fields ask for it.
                    if (next != null && url.queryParameter("fields")?.contains("nextPageToken") != false) addProperty("nextPageToken", next)
                })
            }
            path == "/drive/v3/files" && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                // The body's mimeType is ignored, so every metadata-only create makes a folder.
                // Drive makes an empty file unless the folder type is asked for.
                val id = put(google, body["parents"].asJsonArray[0].asString, body["name"].asString)
                json(200, googleJson(google[id]!!, null))
            }
            path.startsWith("/drive/v3/files/") && request.method == "DELETE" ->
                if (delete(google, segments.last())) MockResponse().setResponseCode(204) else json(404, JsonObject())
            path.startsWith("/drive/v3/files/") && url.queryParameter("alt") == "media" -> content(google[segments.last()], request, null)
            path == "/upload/drive/v3/files" && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val session = nextId("upload-")
                uploads[session] = Upload(body["name"].asString, body["parents"].asJsonArray[0].asString, body["mimeType"]?.takeUnless { it.isJsonNull }?.asString)
                MockResponse().setResponseCode(200).setHeader("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=$session")
            }
            path == "/upload/drive/v3/files" && request.method == "PUT" -> {
                val upload = uploads[url.queryParameter("upload_id")] ?: return json(404, JsonObject())
                val done = chunk(upload, request) ?: return json(400, JsonObject())
                if (done) json(200, googleJson(finish(google, upload), null))
                else MockResponse().setResponseCode(308).apply { if (upload.buffer.size() > 0) setHeader("Range", "bytes=0-${upload.buffer.size() - 1}") }
            }
            else -> json(404, JsonObject())
        }
    }

    private fun googleJson(item: Item, fields: Set<String>?) = JsonObject().apply {
        fun add(name: String, value: String?) { if (value != null && (fields == null || name in fields)) addProperty(name, value) }
        add("id", item.id)
        add("name", item.name)
        add("mimeType", item.mimeType ?: "application/octet-stream")
        add("modifiedTime", item.modified.toString())
        if (!item.folder) add("size", item.bytes.size.toString())
        // This link serves the whole file's bytes, not a scaled thumbnail image as Drive's
        // thumbnailLink does.
        if (item.mimeType?.startsWith("image/") == true) add("thumbnailLink", "https://www.googleapis.com/drive/v3/files/${item.id}?alt=media")
        if (fields == null || "parents" in fields) add("parents", JsonArray().apply { add(item.parent) })
    }

    // ---- Microsoft Graph ----

    private fun graph(request: RecordedRequest, url: HttpUrl, path: String): MockResponse {
        val segments = url.pathSegments()
        val itemId = if (segments.size > 4 && segments[3] == "items") segments[4] else null
        return when {
            path == "/v1.0/me" -> json(200, JsonObject().apply { addProperty("userPrincipalName", oneDriveUser) })
            path == "/v1.0/me/drive" -> json(200, JsonObject().apply {
                val used = oneDrive.values.sumOf { it.bytes.size.toLong() }
                add("quota", JsonObject().apply { addProperty("total", capacity); addProperty("used", used); addProperty("remaining", capacity - used) })
            })
            path == "/v1.0/me/drive/root/children" || (path.endsWith("/children") && request.method == "GET") ->
                json(200, JsonObject().apply {
                    val parent = itemId ?: ROOT
                    val (items, next) = page(oneDrive.values.filter { it.parent == parent }, url.queryParameter("\$skiptoken"), url.queryParameter("\$top"), 200)
                    add("value", JsonArray().apply { items.forEach { add(graphJson(it)) } })
                    if (next != null) addProperty("@odata.nextLink", url.newBuilder().setQueryParameter("\$skiptoken", next).build().toString())
                })
            path.endsWith("/children") && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val parent = if (itemId == "root") ROOT else itemId!!
                val existing = oneDrive.values.firstOrNull { it.parent == parent && it.name == body["name"].asString }
                if (existing != null) delete(oneDrive, existing.id)
                json(201, graphJson(oneDrive[put(oneDrive, parent, body["name"].asString)]!!))
            }
            path.endsWith(":/createUploadSession") -> {
                val itemPath = URLDecoder.decode(path.removePrefix("/v1.0/me/drive/root:/").removeSuffix(":/createUploadSession"), "UTF-8").trim('/')
                val session = nextId("upload-")
                uploads[session] = Upload(itemPath.substringAfterLast('/'), folderAt(itemPath.substringBeforeLast('/', "")), null)
                json(200, JsonObject().apply { addProperty("uploadUrl", "https://graph.microsoft.com/upload/$session") })
            }
            path.startsWith("/upload/") -> {
                val upload = uploads[segments.last()] ?: return json(404, JsonObject())
                if (request.method == "GET") return json(200, expected(upload))
                val done = chunk(upload, request) ?: return json(416, JsonObject())
                if (done) json(201, graphJson(finish(oneDrive, upload))) else json(202, expected(upload))
            }
            path.endsWith("/content") -> if (oneDrive.containsKey(itemId)) MockResponse().setResponseCode(302)
                .setHeader("Location", "https://files.1drv.example/$itemId") else json(404, JsonObject())
            path.endsWith("/thumbnails") -> json(200, JsonObject().apply {
                add("value", JsonArray().apply {
                    if (oneDrive[itemId]?.mimeType?.startsWith("image/") == true) add(JsonObject().apply {
                        // As with the Drive link above, this URL gives the whole file, not a
                        // scaled image as Graph does.
                        add("medium", JsonObject().apply { addProperty("url", "https://files.1drv.example/$itemId") })
                    })
                })
            })
            path.endsWith("/createLink") -> json(200, JsonObject().apply {
                add("link", JsonObject().apply { addProperty("webUrl", "https://1drv.ms.example/$itemId") })
            })
            itemId != null && request.method == "DELETE" -> if (delete(oneDrive, itemId)) MockResponse().setResponseCode(204) else json(404, JsonObject())
            else -> json(404, JsonObject())
        }
    }

    /** The id of the folder at a path such as "Docs/2020" below the root. */
    private fun folderAt(path: String): String = path.split('/').filter { it.isNotEmpty() }.fold(ROOT) { parent, name ->
        oneDrive.values.first { it.parent == parent && it.name == name && it.folder }.id
    }

    private fun pathOf(parent: String): String =
        if (parent == ROOT) "/drive/root:" else oneDrive[parent]!!.let { pathOf(it.parent) + "/" + it.name }

    private fun graphJson(item: Item) = JsonObject().apply {
        addProperty("id", item.id)
        addProperty("name", item.name)
        addProperty("size", item.bytes.size)
        addProperty("createdDateTime", item.created.toString())
        addProperty("lastModifiedDateTime", item.modified.toString())
        add("parentReference", JsonObject().apply { addProperty("id", item.parent); addProperty("path", pathOf(item.parent)) })
        if (item.folder) add("folder", JsonObject().apply { addProperty("childCount", oneDrive.values.count { it.parent == item.id }) })
        else add("file", JsonObject().apply { addProperty("mimeType", item.mimeType ?: "application/octet-stream") })
    }

    private fun expected(upload: Upload) = JsonObject().apply {
        add("nextExpectedRanges", JsonArray().apply { add("${upload.buffer.size()}-") })
    }

    // ---- shared ----

    /** One page of a listing from the position a token names, and the next page's token while items remain. */
    private fun page(items: List<Item>, token: String?, size: String?, defaultSize: Int): Pair<List<Item>, String?> {
        val from = token?.toInt() ?: 0
        val to = from + (size?.toInt() ?: defaultSize)
        return items.sortedBy { it.id.removePrefix("i").toInt() }.subList(from, minOf(to, items.size)) to (if (to < items.size) to.toString() else null)
    }

    /** Takes one chunk "bytes a-b/total", or answers the status query (a star for the range); true once all bytes are in. */
    private fun chunk(upload: Upload, request: RecordedRequest): Boolean? {
        val range = Regex("bytes (\\*|(\\d+)-(\\d+))/(\\d+)").find(request.getHeader("Content-Range") ?: return null) ?: return null
        val total = range.groupValues[4].toLong()
        if (range.groupValues[1] != "*") {
            if (range.groupValues[2].toLong() != upload.buffer.size()) return null
            upload.buffer.writeAll(request.body)
        }
        return upload.buffer.size() >= total
    }

    private fun finish(store: MutableMap<String, Item>, upload: Upload): Item {
        val item = Item(nextId("i"), upload.name, upload.parent, false, upload.mimeType)
        item.bytes = upload.buffer.readByteArray()
        store[item.id] = item
        return item
    }

    private fun delete(store: MutableMap<String, Item>, id: String): Boolean {
        store.values.filter { it.parent == id }.forEach { delete(store, it.id) }
        return store.remove(id) != null
    }

    /** A file's bytes, from the byte a Range header asks for. */
    private fun content(item: Item?, request: RecordedRequest, location: String?): MockResponse {
        item ?: return json(404, JsonObject())
        // Only the start of the range is read, and 206 replies carry no Content-Range header. The
        // real services honour a range's end and send Content-Range, as HTTP requires of a 206
        // reply.
        val from = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
        return MockResponse().setResponseCode(if (from > 0) 206 else 200)
            .setBody(Buffer().write(item.bytes, from, item.bytes.size - from))
            .apply { if (location != null) setHeader("Content-Location", location) }
    }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        const val ROOT = "root"
        const val FOLDER = "application/vnd.google-apps.folder"
        private const val PASSWORD = "stand-in"
        private val HOSTS = listOf(
            "www.googleapis.com", "openidconnect.googleapis.com", "accounts.google.com",
            "graph.microsoft.com", "login.microsoftonline.com", "files.1drv.example"
        )
    }
}
