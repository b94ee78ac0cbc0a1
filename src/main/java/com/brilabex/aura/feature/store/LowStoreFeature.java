package com.brilabex.aura.feature.store;

/**
 * In-app billing. Its SDK is not on the class path of this build, so there is no billing service
 * to stop.
 */
public class LowStoreFeature {

    public void stopService() {
    }
}
