/*
 * Checked exception that carries an AuthErrorCode along with its message, so a caller can branch
 * on the code instead of parsing text.
 */
package com.brilabex.driving.core.auth;

import auth.AuthErrorCode;

public final class AuthBuildHeadersException extends Exception {
    private final AuthErrorCode errorCode;

    public AuthBuildHeadersException(AuthErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public final AuthErrorCode getErrorCode() {
        return errorCode;
    }
}
