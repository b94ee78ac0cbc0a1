package com.brilabex.aura.billing;

import android.content.Context;

/**
 * Stand-in for the app store's in-app billing service, which this build does not have. A
 * connection to it opens and closes; it knows of no purchase, so every product answers as not
 * paid for.
 */
public final class BillingService {
    private static int sConnections = 0;

    private boolean mConnected = true;

    private BillingService() {
    }

    public static synchronized BillingService connect(Context context) {
        sConnections++;
        return new BillingService();
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public void disconnect() {
        synchronized (BillingService.class) {
            if (mConnected)
                sConnections--;
            mConnected = false;
        }
    }

    /** The connections open now, for a run to read back. */
    public static synchronized int connections() {
        return sConnections;
    }
}
