/*
 * Wraps Google Play's in-app billing v3 service for setup, purchases, owned-purchase queries and
 * consumption. startSetup must report success before the other operations, which otherwise throw
 * IllegalStateException. launchPurchaseFlow, queryInventoryAsync and consumeAsync share one busy
 * flag through flagStartAsync and flagEndAsync, so starting a second operation while one runs
 * throws IabAsyncInProgressException. Queries and consumption run on their own thread and post
 * their results to the main looper. A purchase stays pending until the activity hands its result
 * to handleActivityResult. Disposal unbinds the service and silences callbacks that are still to
 * come.
 */
package com.alvabex.clashofrome.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Talks to Google Play's billing service (in-app billing v3). One asynchronous operation runs at
 * a time; listeners are called on the main thread. Every purchase is verified against its
 * signature with the app's public key before it counts.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * 0 and 3 are billing-service response codes. The negative codes are produced only by this
     * helper.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts worker-thread results back to the main thread, where the listeners are called and the
     * busy flag is cleared.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    private boolean mSubscriptionsSupported = false;
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the busy error message.
     */
    private String mAsyncOperation = "";
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Pending purchase state. launchPurchaseFlow sets it just before the purchase screen opens,
     * and handleActivityResult reads it once.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper and its service binding are not tied to the
        // lifetime of the activity that created it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Google Play's billing service and checks that it supports in-app billing v3 (and
     * whether it supports subscriptions). Without the service the listener gets a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup sets mSetupDone, so a failed setup can be started again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is dropped without calling the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required. Subscription support is optional and is only
                    // recorded for launchPurchaseFlow and queryInventoryAsync.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("Setup successful, subscriptions " + (mSubscriptionsSupported ? "" : "not ") + "supported.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // Android refuses to bind implicit service intents, so the Play Store package is named
        // explicitly.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the intent or binding fails, the listener hears the failure
        // before startSetup returns. Otherwise it is called later from onServiceConnected.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            return;
        }
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /** Disposes now, or once the running asynchronous operation has finished. */
    public void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        mSetupDone = false;
        // Unbinds only while both the connection and a connected service are present.
        if (mServiceConn != null && mService != null) {
            mContext.unbindService(mServiceConn);
        }
        // From here on, checkSetupDone throws and posted results skip their listeners.
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Setup is checked before the busy flag is set, so an IllegalStateException leaves no
        // operation marked as running.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Each early failure clears the busy flag before calling the listener, so the listener may
        // start another operation at once.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // A bundle without RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen opens. The busy flag stays set until handleActivityResult
            // receives a result carrying this request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener. Returns false for any other
     * request, which the caller handles itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For another request code, or when no purchase is pending, it returns false and changes
        // nothing. A repeated result for the same code is therefore ignored too.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The flag is cleared before the listener runs, so a listener can call consumeAsync right
        // away.
        flagEndAsync();

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // Any result other than OK or canceled, or OK without data, counts as an unknown response.
        if (data == null || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed before verification so the failure message can name the sku. The unverified
            // purchase still reaches the listener, so callers must check the result, not whether
            // the purchase is null.
            purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Reads the verified purchases of in-app products and, where supported, subscriptions. Sku
     * details are not part of the Inventory, so no details are queried for the given skus.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // In-app purchases are read first. Subscriptions are read only if that worked and
                // setup found them supported.
                IabResult failure = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (failure == null && mSubscriptionsSupported) {
                    failure = queryPurchases(inv, ITEM_TYPE_SUBS);
                }
                final IabResult result = failure != null ? failure
                        : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // Clearing the flag disposes the helper if disposeWhenFinished was called
                        // in the meantime, and mDisposed then keeps the listener from running. For
                        // example, disposeWhenFinished during a query sets mDisposeAfterAsync,
                        // flagEndAsync disposes, and no inventory is delivered.
                        flagEndAsync();
                        // A failed query delivers null, not the partly filled inventory.
                        if (!mDisposed) listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /** Consumes an in-app product so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final IabResult result = consume(purchase);
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The same deferred disposal and mDisposed check apply as for
                        // queryInventoryAsync.
                        flagEndAsync();
                        if (!mDisposed) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app products can be consumed; subscriptions are rejected without calling the
        // service.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // Purchase yields an empty token, not null, when the JSON has none, so this check catches
        // a missing token.
        if (purchase.getToken().isEmpty()) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /** Adds the owned purchases of one item type to inv; returns the failure, or null. */
    private IabResult queryPurchases(Inventory inv, String itemType) {
        String continueToken = null;
        try {
            // Owned items come in pages. Each page's continuation token requests the next, and a
            // missing or empty token ends the loop.
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data list and the signature list are matched by index. A purchase that fails
                // verification is logged and left out without failing the query.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification FAILED, left out: " + purchaseDataList.get(i));
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && !continueToken.isEmpty());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return null;
    }

    /** True only when signature is the RSA (SHA1withRSA) signature of signedData under the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call. A malformed Base64 key or signature throws
            // IllegalArgumentException, and a bad key spec or signature throws
            // GeneralSecurityException; both end in false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(mSignatureBase64)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "Purchase signature verification failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle b) {
        // A null bundle and a missing code both mean OK. The value is read as Number, so both
        // Integer and Long values work.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private void checkSetupDone(String operation) {
        // Disposal is checked first, so a disposed helper reports that rather than missing setup.
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Both flag methods are synchronized, so testing and setting the flag cannot interleave with
     * clearing it on another thread. For example, launching a purchase during a query throws a
     * message naming "refresh inventory".
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
