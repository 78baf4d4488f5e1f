/*
 * An OkHttp interceptor that rebuilds each outgoing request, adding a bearer Authorization header
 * before passing it on.
 */
package allcloud.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val token: String) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        // The header is added only when RetrofitApiBuilder.token is non-null, but its value comes
        // from this interceptor's own constructor token.
        RetrofitApiBuilder.token?.let {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
