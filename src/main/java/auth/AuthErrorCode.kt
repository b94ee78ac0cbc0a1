/*
 * Error categories used by error callbacks and carried by AuthException.
 */
package auth

enum class AuthErrorCode {
    NetworkError,
    BadResponseData,
    NotAuthenticated,
    WrongCredentials,
    TokenExpired,
    ServerError,
    UnrecognizedResponseError
}
