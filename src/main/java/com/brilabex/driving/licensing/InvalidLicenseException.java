package com.brilabex.driving.licensing;

/**
 * Exception is thrown when something went wrong while parsing and reading the license.
 */
public final class InvalidLicenseException extends Exception {
    /**
     * Only the message is kept; the thrown cause is never passed on.
     */
    public InvalidLicenseException(String message) {
        super(message);
    }
}
