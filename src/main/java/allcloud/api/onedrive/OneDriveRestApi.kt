/*
 * Wraps Microsoft Graph drive endpoints for listing, folder creation, upload sessions, sharing
 * links, deletion, quota, thumbnails and user info. Each public function builds a Retrofit service
 * for the caller's token, makes one or more requests, then pulls the needed fields out of the Gson
 * JSON response. A single-permit semaphore is shared by getDownloadUrl, createFolder and the first
 * listing request, so those requests run one at a time. Listing responses go through mapItems,
 * which turns raw JSON items into DriveItem objects whose thumbnail is fetched lazily on demand.
 */
package allcloud.api.onedrive

import allcloud.api.RetrofitApiBuilder
import allcloud.db.DriveItem
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import java.util.concurrent.Semaphore
import lib.utils.DateUtil
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

object OneDriveRestApi {

    private const val APP_FOLDER = ".alldrive_do_not_remove"

    /**
     * Children-listing URL template; getItems substitutes the item id for the {0} placeholder.
     */
    private var GET_ITEMS = "https://graph.microsoft.com/v1.0/me/drive/items/{0}/children"

    // Serializes the calls that take it, one request at a time
    private val semaphore = Semaphore(1)

    interface RetrofitApi {

        @GET
        suspend fun getUserInfo(@Url id: String = "https://graph.microsoft.com/v1.0/me"): Any

        @GET
        suspend fun getRoot(
            @Url url: String = "https://graph.microsoft.com/v1.0/me/drive/root/children"
        ): Response<JsonObject>

        @GET
        suspend fun getItems(@Url id: String): Response<JsonObject>

        @Headers("Content-Type: application/json")
        @POST("https://graph.microsoft.com/v1.0/me/drive/items/{parent-item-id}/children")
        suspend fun createFolder(
            @Path("parent-item-id") id: String,
            @Body body: JsonObject
        ): JsonObject

        @Headers("Content-Type: application/json")
        @POST("https://graph.microsoft.com/v1.0/me/drive/root:/{item-path}:/createUploadSession")
        suspend fun createUploadSession(
            @Path("item-path") id: String,
            @Body body: JsonObject
        ): JsonObject

        // The default body asks for an embed-type link, so callers usually pass only the item id.
        @Headers("Content-Type: application/json")
        @POST("https://graph.microsoft.com/v1.0/me/drive/items/{itemId}/createLink")
        suspend fun createLink(
            @Path("itemId") id: String,
            @Body body: JsonObject = JsonObject().apply { addProperty("type", "embed") }
        ): JsonObject

        @DELETE("https://graph.microsoft.com/v1.0/me/drive/items/{item-id}")
        suspend fun delete(
            @Path("item-id") id: String
        ): Response<Unit>

        @GET("https://graph.microsoft.com/v1.0/me/drive/items/{item-id}/content")
        suspend fun getItem(
            @Path("item-id") id: String
        ): Response<Unit>

        @GET("https://graph.microsoft.com/v1.0/me/drive")
        suspend fun drive(): JsonObject

        @GET("https://graph.microsoft.com/v1.0/me/drive/items/{item-id}/thumbnails")
        suspend fun getThumbnail(
            @Path("item-id") id: String
        ): JsonObject

    }

    /**
     * Returns the pair (used, total), with used derived from the quota's total minus its remaining
     * bytes; for example, total 5000 and remaining 1200 give (3800, 5000).
     */
    suspend fun getStorageQuota(token: String): Pair<Long, Long> {
        val res = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/").drive()
        val quota = res["quota"].asJsonObject
        val remaining = quota["remaining"].asLong
        val total = quota["total"].asLong
        return Pair(total - remaining, total)
    }

    /**
     * Yields true only when the DELETE response has a 2xx status; the body is ignored.
     */
    suspend fun delete(
        token: String,
        id: String
    ) = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/").delete(id).isSuccessful

    /**
     * Extracts link.webUrl from the createLink response.
     */
    suspend fun createLink(
        token: String,
        id: String
    ) = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/").createLink(id)["link"].asJsonObject["webUrl"].asString

    suspend fun getDownloadUrl(
        token: String,
        id: String
    ) : String? {
        // The permit is released in finally, so a failed request still frees the semaphore for
        // other callers.
        semaphore.acquire()
        val res = try {
            val response = RetrofitApiBuilder.getInstance<RetrofitApi>(
                token,
                "https://www.googleapis.com/drive/v3/"
            ).getItem(id)
            Logger.d("response: ${response.code()}")
            response
        } finally {
            semaphore.release()
        }
        // The download location is read from the content-location response header; if the header
        // is absent, the result is null.
        return res.headers()["content-location"]
    }

    suspend fun createUploadSession(
        token: String,
        item: DriveItem
    ): String {
        val builder = JsonObject()
        val body = JsonObject()
        body.addProperty("@odata.type", "microsoft.graph.driveItemUploadableProperties")
        // With rename, a name clash leads to a renamed upload rather than overwriting the existing
        // item.
        body.addProperty("@microsoft.graph.conflictBehavior", "rename")
        body.addProperty("name", item.name)
        builder.add("item", body)
        // Strips the drive-root prefix from the parent path and appends the name, so
        // "/drive/root:/Docs" with "a.txt" becomes "Docs/a.txt".
        val path = item.parentPath.replace("/drive/root:/", "") + "/${item.name}"
        val res = RetrofitApiBuilder.getInstance<RetrofitApi>(
            token,
            "https://www.googleapis.com/drive/v3/"
        ).createUploadSession(path, builder)
        return res["uploadUrl"].asString
    }

    suspend fun createFolder(
        token: String,
        item: DriveItem
    ) {
        Logger.d("createFolder: id: ${item.name} ")
        semaphore.acquire()
        val res = try {
            val builder = JsonObject()
            builder.addProperty("name", item.name)
            builder.add("folder", JsonObject())
            builder.addProperty("@microsoft.graph.conflictBehavior", "replace")
            // A null or blank parentId creates the folder directly under the drive root.
            val id = if (item.parentId.isNullOrBlank()) "root"
            else item.parentId!!
            RetrofitApiBuilder.getInstance<RetrofitApi>(
                token,
                "https://www.googleapis.com/drive/v3/"
            ).createFolder(
                id, builder
            )
        } finally {
            semaphore.release()
        }
        // Stores the server-assigned id on the passed item, so the caller's DriveItem is updated
        // in place.
        item._id = res.asJsonObject["id"].asString
    }

    suspend fun getUserEmail(
        token: String
    ): String {
        val res = RetrofitApiBuilder.getInstance<RetrofitApi>(
            token,
            "https://www.googleapis.com/drive/v3/"
        ).getUserInfo()
        // The untyped response is turned back into a JSON tree so that userPrincipalName can be
        // read from it.
        return Gson().toJsonTree(res).asJsonObject["userPrincipalName"].asString
    }

    suspend fun getItems(
        token: String,
        id: String?
    ): List<DriveItem> {
        // One service for the first page and each page after it.
        val retrofitApi = RetrofitApiBuilder.getInstance<RetrofitApi>(
            token,
            "https://www.googleapis.com/drive/v3/"
        )
        // Only the first-page request holds the semaphore; the pages that follow are fetched after
        // it has been released.
        semaphore.acquire()
        val res = try {
            retrofitApi.run {
                if (id.isNullOrBlank()) getRoot()
                else getItems(GET_ITEMS.replace("{0}", id))
            }
        } finally {
            semaphore.release()
        }
        val body = res.body()
        // Items come from the "value" array of the first page, and each later page's array is
        // appended to it.
        val items = if (body == null || body["value"] == null) null
        else body["value"].asJsonArray
        // A long listing comes in pages, each linking the next until the last.
        var next = body?.get("@odata.nextLink")
        // The loop stops once a page has no @odata.nextLink.
        while (next != null) {
            val page = retrofitApi.getItems(next.asString).body()!!
            items!!.addAll(page["value"].asJsonArray)
            next = page["@odata.nextLink"]
        }

        Logger.d("code: ${res.code()} size:${items?.size()} ")

        return mapItems(token, items!!)
    }

    fun mapItems(
        token: String,
        files: JsonArray
    ) = files
        .map {
            it.asJsonObject.run {
                val id = get("id").asString
                // An entry counts as a folder whenever it lacks a "file" facet, and only file
                // entries get a mimeType.
                val isFolder = !has("file")
                DriveItem(id, "One Drive", isFolder).apply {
                    if (has("file")) this.mimeType =
                        get("file").asJsonObject["mimeType"].asString
                    this.name = get("name").asString
                    this.parentId = get("parentReference").asJsonObject["id"].asString
                    this.path = get("parentReference").asJsonObject["path"].asString + "/" + this.name
                    // Size is parsed through a Double before conversion to Long, so "1024" becomes
                    // 1024.0 and then 1024.
                    this.size = get("size").asString.toDouble().toLong()
                    this.created = DateUtil.parse(get("createdDateTime").asString)
                    this.modified = DateUtil.parse(get("lastModifiedDateTime").asString)
                    // The lambda fetches the thumbnail when it is invoked, using the item's _id at
                    // that time, caches the result in thumbnail and returns it.
                    this.getThumbnail = {
                        this.thumbnail = getThumbnail(
                            token,
                            _id
                        )
                        this.thumbnail
                    }
                }
            }
        }.sortedByDescending { it.isFolder }

    suspend fun getThumbnail(
        token: String,
        itemId: String
    ): String? {
        return try {
            val data =
                RetrofitApiBuilder.getInstance<RetrofitApi>(
                    token, "https://www.googleapis.com/drive/v3/"
                ).getThumbnail(itemId)
            // Takes the medium-size URL from the first thumbnail set; an empty array, a missing
            // field or a failed request all end in the catch and give null.
            data["value"].asJsonArray[0].asJsonObject["medium"].asJsonObject["url"].asString
        } catch (e: Exception) {
            null
        }
    }

}
