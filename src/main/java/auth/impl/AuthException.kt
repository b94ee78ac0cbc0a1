/*
 * Throwable that carries an AuthErrorCode, with errorMessage also used as the Throwable message.
 */
package auth.impl

import auth.AuthErrorCode

internal class AuthException(
    val errorCode: AuthErrorCode,
    val errorMessage: String
) : Throwable(errorMessage)
