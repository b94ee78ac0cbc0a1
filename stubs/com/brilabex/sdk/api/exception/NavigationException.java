package com.brilabex.sdk.api.exception;

/**
 * Stand-in for the navigation engine API's exception: the engine refused a navigation request.
 */
public class NavigationException extends Exception {
    public NavigationException(String message) {
        super(message);
    }
}
