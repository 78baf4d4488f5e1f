package allcloud.api

object RetrofitApiBuilder {

    /**
     * A null token means AuthInterceptor adds no Authorization header.
     */
    var token: String? = null

    var service: Any? = null
}
