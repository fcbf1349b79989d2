/*
 * Parses the purchase JSON once in the constructor and keeps the raw JSON and the signature for
 * verification. The item type comes from the caller, not from the JSON.
 */
package com.alvabex.clashofrome.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: its JSON data and the signature of that data.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOrderId;
    private final long mPurchaseTime;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // The opt readers return an empty string or 0 for a missing field, so only malformed JSON
        // throws.
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mPurchaseTime = o.optLong("purchaseTime");
        // Takes "token" if present, else "purchaseToken", else an empty string, which consume then
        // rejects.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
