package allcloud.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitApiBuilder {

    /**
     * A null token means AuthInterceptor adds no Authorization header.
     */
    var token: String? = null

    var service: Any? = null

    /**
     * A Retrofit service of type T whose requests carry the token as their bearer.
     */
    inline fun <reified T> getInstance(token: String, baseUrl: String): T {
        this.token = token
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(token)).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(T::class.java)
            .also { service = it }
    }
}
