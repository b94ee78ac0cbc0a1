/*
 * Answers purchase queries through a BillingService that is connected on the first query, using
 * the application context. Both methods share the object lock, so a query and a stop never
 * overlap.
 */
package com.brilabex.aura.feature.store;

import android.content.Context;

import com.brilabex.aura.billing.BillingService;

/**
 * In-app billing: the engine asks whether a product is paid for; the billing service it connects
 * to on first use is let go when the app shuts down.
 */
public class LowStoreFeature {
    private final Context mContext;
    private BillingService mBilling = null;

    public LowStoreFeature(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized boolean isPurchased(String productId) {
        if (mBilling == null)
            mBilling = BillingService.connect(mContext);
        return mBilling.isPurchased(productId);
    }

    public synchronized void stopService() {
        if (mBilling != null) {
            mBilling.disconnect();
            // Cleared so the next isPurchased connects again.
            mBilling = null;
        }
    }
}
