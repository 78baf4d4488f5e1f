/*
 * Wraps Google Drive v3 REST calls for listing a folder, creating folders, deleting files, opening
 * resumable upload sessions, and reading the account email and storage quota. Each public function
 * builds a Retrofit client from RetrofitApiBuilder with the caller's token and the Drive v3 base
 * URL, then calls RetrofitApi. It turns the JSON reply into DriveItem fields, a Boolean, a string
 * or a pair. JsonFile is the metadata body shared by folder creation and upload sessions. Nothing
 * is kept between calls, so calls may come in any order.
 */
package allcloud.api.google

import allcloud.api.RetrofitApiBuilder
import allcloud.db.DriveItem
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import lib.utils.DateUtil
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

object GoogleDriveRestApi {

    suspend fun createFolder(token: String, item: DriveItem) {
        val retrofitApi = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
        val jsonFile = JsonFile().also {
            it.name = item.name
            it.mimeType = GoogleDrive.FOLDER_MIME_TYPE
            // A null or blank parentId falls back to "root", so the folder is made at the top of
            // the Drive.
            it.parents = arrayOf(item.parentId.takeIf { id -> !id.isNullOrBlank() } ?: "root")
        }
        retrofitApi.createFolder(jsonFile).let {
            // The server-assigned id is written back into the passed item; the function itself
            // returns nothing.
            item._id = it["id"].asString
            Logger.d("folder id: ${item._id}")
        }
    }

    suspend fun deleteFile(token: String, id: String): Boolean {
        // A failed delete status gives false here instead of an exception.
        return RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
            .delete(id).isSuccessful
    }

    suspend fun createUploadSession(token: String, item: DriveItem): String {
        val retrofitApi = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
        val jsonFile = JsonFile().also {
            it.name = item.name
            it.mimeType = item.mimeType
            it.parents = arrayOf(item.parentId.takeIf { id -> !id.isNullOrBlank() } ?: "root")
        }
        return retrofitApi.getUploadSession(jsonFile).let {
            Logger.d("response: ${it.code()} ${it.message()} ${it.errorBody()?.string()} ${item.name}")
            // The reply is logged before this check, so failures still show their code and error
            // body.
            if (!it.isSuccessful) throw Exception(it.message())
            // The Location header of a resumable-session reply is the session URL that the file
            // content is later sent to.
            it.headers()["location"]!!
        }
    }

    class JsonFile {
        var name: String? = null
        var mimeType: String? = null
        var parents: Array<String>? = null
    }

    suspend fun getFiles(token: String, parentId: String?): List<DriveItem> {
        val retrofitApi = RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
        // For example, parentId "abc" gives "'abc' in parents", and null or blank gives "'root' in
        // parents".
        val query = if (parentId.isNullOrBlank()) "'root' in parents" else "'$parentId' in parents"
        // A long listing comes in pages, each naming the next until the last.
        val files = JsonArray()
        var pageToken: String? = null
        do {
            val page = retrofitApi.getFiles(query, pageToken)
            files.addAll(page["files"].asJsonArray)
            // A reply without nextPageToken yields null and ends the loop.
            pageToken = page["nextPageToken"]?.asString
        } while (pageToken != null)
        return files.map {
            val file = it.asJsonObject
            val item =
                DriveItem(
                    file["id"].asString,
                    "Google Drive",
                    file["mimeType"].asString == GoogleDrive.FOLDER_MIME_TYPE
                )
            val parents = file["parents"].asJsonArray
            // Only the first parent is kept when a file lists several.
            if (parents.size() > 0) item.parentId = parents[0].asString
            item.name = file["name"].asString
            item.mimeType = file["mimeType"].asString
            // The lambda reads thumbnailLink from the captured JSON when called. The check below
            // sets thumbnail only when the field is present.
            item.getThumbnail = {
                file["thumbnailLink"].asString
            }
            if (file.has("thumbnailLink")) {
                item.thumbnail = file["thumbnailLink"].asString
            }
            if (file.has("size")) {
                // Drive sends size as a string; folders have no size, so theirs keeps its default.
                item.size = file["size"].asString.toLong()
            }
            item.modified = DateUtil.parse(file["modifiedTime"].asString)
            item
        }.sortedByDescending {
            it.isFolder
        }
    }

    suspend fun getUserEmail(token: String): String? {
        return RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
            .getUserInfo().let {
                // getUserInfo yields an untyped object, so it is turned back into a JSON tree to
                // read "email".
                val jsonObject = Gson().toJsonTree(it).asJsonObject
                jsonObject["email"].asString
            }
    }

    interface RetrofitApi {

        @GET("https://www.googleapis.com/drive/v3/files")
        suspend fun getFiles(@Query("q") query: String, @Query("pageToken") pageToken: String?, @Query("fields") fields: String = "nextPageToken, files(id, name, thumbnailLink, mimeType, modifiedTime, size, parents)"): JsonObject

        @Headers("Content-Type: application/json")
        @POST("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable")
        suspend fun getUploadSession(@Body jsonFile: JsonFile): Response<Unit>

        @Headers("Content-Type: application/json")
        @POST("https://www.googleapis.com/drive/v3/files")
        suspend fun createFolder(@Body jsonFile: JsonFile): JsonObject

        @DELETE("https://www.googleapis.com/drive/v3/files/{id}")
        suspend fun delete(@Path("id") id: String): Response<Unit>

        @GET
        suspend fun getUserInfo(@Url url: String = "https://openidconnect.googleapis.com/v1/userinfo"): Any

        /**
         * This relative path resolves against the base URL given to getInstance, giving
         * .../drive/v3/about.
         */
        @GET("about")
        suspend fun about(@Query("fields") fields: String = "*"): Any

    }

    suspend fun getStorageQuota(token: String): Pair<Long, Long> {
        return RetrofitApiBuilder.getInstance<RetrofitApi>(token, "https://www.googleapis.com/drive/v3/")
            .about().let {
                val jsonObject = Gson().toJsonTree(it).asJsonObject
                val storageQuota = jsonObject["storageQuota"].asJsonObject
                // The quota values arrive as JSON strings, and asLong parses them. An unlimited
                // account has no limit, which is given as 0.
                val usage = storageQuota["usage"].asLong
                val capacity = storageQuota["limit"]?.asLong ?: 0L
                // For example, usage "1024" with no limit gives (1024, 0).
                usage to capacity
            }
    }

}
