/*
 * Starts MainActivity under Robolectric without the Play Store and checks what the app stores on
 * the Parse server and sends to Lua.
 */
package com.alvabex.clashofrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class AppStartTest extends AppTestBase {

    @Test
    public void startSavesTheInstallationAndRecordsTheFailedBillingSetup() throws Exception {
        startActivity();
        assertTrue(MainActivity.s_instance == activity);

        // Waits for one _Installation object, which must carry this device's UUID, its model and
        // an ip field.
        JSONObject installation = stored("_Installation", 1).get(0);
        assertEquals(GameHelper.getDeviceUUID(app()), installation.getString("deviceId"));
        assertEquals(GameHelper.getProductModel(), installation.getString("model"));
        assertTrue(installation.has("ip"));

        List<JSONObject> setup = stored("IAPSetup", 1);
        // Checks that the latest IAPSetup record carries the billing-unavailable message that
        // IabHelper.startSetup reports when no billing service answers.
        assertTrue(setup.get(setup.size() - 1).getString("message").contains("Billing service unavailable"));
    }

    @Test
    public void guestLoginReachesLuaWithTheStoredUidAndInstallationId() throws Exception {
        startActivity();
        // Stores uid u1 first, so the login reports it.
        AlvabexPlugin.saveAccount(1, "u1", "", "");
        lua(() -> AlvabexPlugin.thirdpartLogin("guest", luaFunction()));

        String installationId = GameHelper.getInstallationId();
        assertFalse(installationId.isEmpty());
        // The fields are joined with "|": "login", the uid u1, the device UUID, three empty
        // fields, then the installation id.
        assertEquals("login|u1|" + GameHelper.getDeviceUUID(activity) + "||||" + installationId, nextLua());

        // Without the Play Store, the google channel logs in as guest too.
        lua(() -> AlvabexPlugin.thirdpartLogin("google", luaFunction()));
        assertEquals("login|u1|" + GameHelper.getDeviceUUID(activity) + "||||" + installationId, nextLua());
    }
}
