/*
 * The callbacks through which the embedding host app hears of engine events and of SDK clients
 * binding to or leaving the API service.
 */
package com.brilabex.aura.embedded;

/**
 * What a host app embedding the navigation is told.
 */
public interface IApiCallback {
    /**
     * An engine API event: 1010 = ready for requests, 1100 = close the host.
     */
    void onEvent(int event, String data);

    /** An SDK client bound to the API service. */
    void onServiceConnected();

    void onServiceDisconnected();
}
