package com.alvabex.clashofrome.iap;

/**
 * Held by AlvabexPlugin for purchase-update broadcasts; no receiver is registered yet.
 */
public class IabBroadcastReceiver {
}
