package com.alvabex.clashofrome;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GameEventPlugin {

    /**
     * Records the start of a payment as one analytics event, before any purchase flow starts.
     */
    public static void payInitRecord(String sku, String price) {
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putString("price", price);
        FirebaseAnalytics.getInstance(MainActivity.s_instance).logEvent("pay_init", bundle);
    }
}
