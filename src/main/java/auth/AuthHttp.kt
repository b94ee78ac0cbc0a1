/*
 * Auth passes sendRequest one request per attempt and reads the outcome from onResponse, which
 * carries a status code and body, or from onFailure, a transport error without a status.
 */
package auth

/**
 * Transport for token requests; the library's caller hands in the implementation.
 */
interface AuthHttp {
    fun sendRequest(request: HttpRequest, responseCallback: HttpCallback)

    interface HttpRequest {
        val contentType: String
        val url: String
        val body: String
        val headers: Map<String, String>
    }

    interface HttpCallback {
        fun onResponse(code: Int, body: String)
        fun onFailure(message: String)
    }
}
