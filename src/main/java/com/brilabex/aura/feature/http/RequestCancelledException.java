/*
 * A checked exception a callback throws to stop its request; its message is fixed.
 */
package com.brilabex.aura.feature.http;

/**
 * Thrown by a callback to stop the request it is called for.
 */
public class RequestCancelledException extends Exception {
    public RequestCancelledException() {
        super("request cancelled");
    }
}
