/*
 * Tests the game's purchase path, AlvabexPlugin.pay and IabHelper, against a billing service
 * object that the test binds in-process for Play's billing intent. Each test calls
 * startWithBilling before anything else, because the resolve info and the service binding must be
 * registered before the activity starts. purchaseScreen then waits for the buy intent's screen,
 * and the test answers it through onActivityResult. Each outcome is checked in the IabPayLoad
 * records stored on the server, in the analytics events and in what Lua receives. The last test
 * drives IabHelper directly to show that it refuses a second async operation while one is running.
 */
package com.alvabex.clashofrome;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.alvabex.clashofrome.iap.IabHelper;
import com.alvabex.clashofrome.iap.Purchase;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class BillingTest extends AppTestBase {
    /**
     * Purchase data as the service returns it: productId must match the sku being bought, and the
     * test asserts that orderId GPA.1 is copied into the failed purchase's record.
     */
    private static final String GEM_JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gem100\",\"purchaseTime\":1500000000000,\"purchaseToken\":\"t1\"}";
    private static final String SUB_JSON = "{\"orderId\":\"GPA.2\",\"productId\":\"sub.vip\",\"purchaseTime\":1500000000000,\"purchaseToken\":\"t2\"}";
    /**
     * A signature that does not verify with the app's key, so every purchase or owned item
     * carrying it fails the signature check.
     */
    private static final String NOT_A_SIGNATURE = "c2lnbmF0dXJl";

    /** A user who has paid for sub.vip: set here, among the tests alone. */
    static class PaidSubscription extends PlayBillingStandIn {
        PaidSubscription(Context context) {
            super(context);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The base answer holds three empty parallel lists, and entries line up by index.
            // Adding one entry to each list keeps them the same length, so index 0 pairs sub.vip,
            // SUB_JSON and its signature. In-app queries stay empty.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("subs")) {
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("sub.vip");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(SUB_JSON);
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(NOT_A_SIGNATURE);
            }
            return owned;
        }
    }

    /** The host binds the billing service for Play's intent, on a device with the Play Store. */
    private void startWithBilling(PlayBillingStandIn service) {
        installPlayStore();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        // Makes the bind intent resolve to Play's billing component; without it, the host finds no
        // service to bind.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
        // Any bind for this intent is connected to the given service object, whose Stub answers
        // asInterface in-process.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        startActivity();
    }

    /** Waits for a purchase screen, other than the one before, that the service's buy intent opens. */
    private ShadowActivity.IntentSenderRequest purchaseScreen(ShadowActivity.IntentSenderRequest before)
            throws InterruptedException {
        // Compares by reference, up to 200 rounds of about 50 ms each. Passing null waits for the
        // first request; passing the previous request waits for a new one. On timeout it returns
        // the unchanged request, so the caller's assertion fails.
        for (int i = 0; i < 200 && shadowOf(activity).getLastIntentSenderRequest() == before; i++) {
            idle();
            Thread.sleep(50);
        }
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    /**
     * Fails unless exactly count records are stored, then returns the newest one. For example,
     * with before = 2 and count = 3 it returns records.get(2).
     */
    private static JSONObject lastPayLoad(int count) throws Exception {
        List<JSONObject> records = stored("IabPayLoad", count);
        assertEquals(count, records.size());
        return records.get(count - 1);
    }

    @Test
    public void payRecordsItsStartAndEveryOutcome() throws Exception {
        startWithBilling(new PlayBillingStandIn(activity));
        // Counts the records already on the server so that the later counts are relative to this
        // test.
        int before = server.objects("IabPayLoad").size();
        lua(() -> AlvabexPlugin.pay("gem100", "0.99", "", "google", luaFunction()));
        List<String> events = FirebaseAnalytics.getInstance(activity).events;
        // pay logs its start before any screen opens, so pay_init is the newest event.
        String payInit = events.get(events.size() - 1);
        assertTrue(payInit, payInit.startsWith("pay_init") && payInit.contains("sku=gem100") && payInit.contains("price=0.99"));

        ShadowActivity.IntentSenderRequest screen = purchaseScreen(null);
        assertEquals(19999, screen.requestCode);
        // A canceled screen with null data carries no purchase, which is why the record's sku is
        // no-sku rather than gem100.
        activity.onActivityResult(screen.requestCode, RESULT_CANCELED, null);
        JSONObject canceled = lastPayLoad(before + 1);
        assertEquals("PurchaseFailed", canceled.getString("stateInfo"));
        assertEquals("no-sku", canceled.getString("sku"));

        // A paid purchase whose signature does not verify with the app's key is a failed purchase.
        lua(() -> AlvabexPlugin.pay("gem100", "0.99", "", "google", luaFunction()));
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", GEM_JSON).putExtra("INAPP_DATA_SIGNATURE", NOT_A_SIGNATURE);
        // Waits for a request other than the canceled one, so the second pay has its own screen to
        // answer.
        activity.onActivityResult(purchaseScreen(screen).requestCode, RESULT_OK, paid);
        JSONObject failed = lastPayLoad(before + 2);
        assertEquals("PurchaseFailed", failed.getString("stateInfo"));
        assertEquals("gem100", failed.getString("sku"));
        assertEquals("GPA.1", failed.getString("orderId"));
        assertTrue(failed.getString("result").contains("Signature verification failed"));
        // Neither failure sends anything to the Lua function passed to pay.
        assertTrue(luaReceived.isEmpty());
    }

    @Test
    public void aPriceThatIsNotANumberReachesTheCaller() throws Exception {
        startWithBilling(new PlayBillingStandIn(activity));
        // The non-numeric price is not caught inside pay: the NumberFormatException propagates out
        // through lua() to the test.
        assertThrows(NumberFormatException.class,
                () -> lua(() -> AlvabexPlugin.pay("gem100", "abc", "", "google", luaFunction())));
    }

    @Test
    public void subscriptionStatusAndFlow() throws Exception {
        startWithBilling(new PaidSubscription(activity));
        // The owned subscription fails the signature check, so it stays out of the inventory.
        lua(() -> AlvabexPlugin.getSubStatus("", "sub.vip", luaFunction()));
        // The reply has the form sku|flag, and flag 0 shows that sub.vip is reported as not owned.
        assertEquals("sub.vip|0", nextLua());

        lua(() -> AlvabexPlugin.pay("sub.vip", "4.99", "", "google", luaFunction()));
        // A subscription purchase opens its screen under the same request code as an in-app one.
        assertEquals(19999, purchaseScreen(null).requestCode);
    }

    @Test
    public void oneAsyncOperationAtATime() throws Exception {
        startWithBilling(new PlayBillingStandIn(activity));
        IabHelper helper = new IabHelper(activity, activity.getString(R.string.googleplay_app_key));
        // idle lets setup finish before the query, so the query starts on a set-up helper.
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        idle();
        // No idle runs between the query and the consume, so the query is still in progress when
        // consumeAsync is called.
        helper.queryInventoryAsync(false, null, null, (result, inventory) -> { });
        Purchase purchase = new Purchase(IabHelper.ITEM_TYPE_INAPP, GEM_JSON, NOT_A_SIGNATURE);
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.consumeAsync(purchase, (p, result) -> { }));
    }
}
