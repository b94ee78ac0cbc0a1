/*
 * Receives an operation's outcome: a string map on success, otherwise a coded error.
 */
package auth

interface AuthCallback {
    fun onSuccess(values: Map<String, String>)
    fun onError(errorCode: AuthErrorCode, errorMessage: String)
}
