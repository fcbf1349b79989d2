/*
 * Tests the Google and Facebook sign-in flows that AlvabexPlugin runs for Lua: login, bind, switch
 * and remove. Each test begins with the Play Store installed, the activity started and user u1
 * saved with account type 1 and no linked ids. The test answers each sign-in screen by request
 * code with an account intent, then compares the message Lua receives with login(ids). The type
 * passed to saveAccount decides which path AlvabexPlugin.login takes, and
 * storedAccountLoginChoosesItsPath goes through these types one by one.
 */
package com.alvabex.clashofrome;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestBase {
    /**
     * The device UUID, read after start, is the third field of every login message.
     */
    private String tail;

    @Before
    public void startWithPlayStore() {
        installPlayStore();
        startActivity();
        // User u1 with account type 1 and empty Google and Facebook ids, which later saves in a
        // test overwrite.
        AlvabexPlugin.saveAccount(1, "u1", "", "");
        tail = GameHelper.getDeviceUUID(activity);
    }

    private static Intent googleAccount(String id) {
        return new Intent().putExtra(Auth.EXTRA_ACCOUNT_ID, id).putExtra(Auth.EXTRA_ACCOUNT_EMAIL, id + "@example.com");
    }

    private static Intent facebookUser(String id) {
        return new Intent().putExtra(LoginManager.EXTRA_USER_ID, id);
    }

    /**
     * Fails unless the next screen has the given request code, then answers it with the given
     * result.
     */
    private void answerNext(int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(requestCode, screen.requestCode);
        answer(screen, resultCode, data);
    }

    /**
     * ids is googleId|email|facebookId. For example, login("||f1") gives
     * login|u1|<uuid>|||f1|<installationId>.
     */
    private String login(String ids) {
        return "login|u1|" + tail + "|" + ids + "|" + GameHelper.getInstallationId();
    }

    @Test
    public void googleLoginReachesLuaWithTheGoogleAccount() throws Exception {
        lua(() -> AlvabexPlugin.thirdpartLogin("google", luaFunction()));
        answerNext(AlvabexPlugin.RC_SIGN_IN, RESULT_OK, googleAccount("g1"));
        String message = nextLua();
        // The message carries the Google id and email followed by an empty Facebook id.
        assertTrue(message, message.startsWith("login|u1|") && message.contains("|g1|g1@example.com||"));
    }

    @Test
    public void failedGoogleLoginAsksAndOkGivesAGuestLogin() throws Exception {
        lua(() -> AlvabexPlugin.thirdpartLogin("google", luaFunction()));
        answerNext(AlvabexPlugin.RC_SIGN_IN, RESULT_CANCELED, null);
        // A canceled sign-in sends nothing yet; it shows a dialog, and the positive button sends a
        // login with all ids empty.
        assertTrue(luaReceived.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(login("||"), nextLua());

        // Cancel runs login() again: with no stored Google id, that is a guest login.
        lua(() -> AlvabexPlugin.thirdpartLogin("google", luaFunction()));
        answerNext(AlvabexPlugin.RC_SIGN_IN, RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(login("||"), nextLua());
    }

    @Test
    public void otherGoogleResultsFollowTheirRequest() throws Exception {
        AlvabexPlugin.setCallback(luaFunction());
        // A failed bind calls no Lua function; a failed Google login only shows the notice.
        activity.onActivityResult(AlvabexPlugin.RC_BIND_IN, RESULT_CANCELED, null);
        activity.onActivityResult(AlvabexPlugin.RC_GOOGLE_LOGIN, RESULT_CANCELED, null);
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.google_no_account), shadowOf(notice).getMessage());
        assertTrue(luaReceived.isEmpty());

        // After "rebindGoogle" a failed sign-in still logs in with the stored ids.
        AlvabexPlugin.saveAccount(3, "u1", "", "");
        // Type 3 with empty ids makes login open the Google sign-in, and its canceled result still
        // sends a login with the stored ids, all empty.
        lua(AlvabexPlugin::login);
        activity.onActivityResult(AlvabexPlugin.RC_SIGN_IN, RESULT_CANCELED, null);
        assertEquals(login("||"), nextLua());
    }

    @Test
    public void failedGoogleConnectionEndsTheLoginOrRemove() throws Exception {
        // Without the Play services package, the Google login shows the login_tip dialog instead
        // of a sign-in screen, and its positive button gives a guest login.
        shadowOf(app().getPackageManager()).removePackage(GOOGLE_PLAY_SERVICES);
        lua(() -> AlvabexPlugin.thirdpartLogin("google", luaFunction()));
        assertEquals(activity.getString(R.string.login_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(login("||"), nextLua());

        lua(() -> AlvabexPlugin.removeBindGoogle("u1", "g3", "", luaFunction()));
        installPlayStore();
        lua(() -> AlvabexPlugin.removeBindGoogle("u1", "g3", "", luaFunction()));
        // The remove is tried again after installPlayStore, and the first message Lua receives is
        // success.
        assertEquals("success", nextLua());
    }

    @Test
    public void facebookLoginReachesLuaWithTheFacebookId() throws Exception {
        lua(() -> AlvabexPlugin.thirdpartLogin("facebook", luaFunction()));
        answerNext(LoginManager.REQUEST_CODE, RESULT_OK, facebookUser("f1"));
        assertEquals(login("||f1"), nextLua());
        // The wait dialog is closed once the Facebook login reaches Lua.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedAccountLoginChoosesItsPath() throws Exception {
        AlvabexPlugin.setCallback(luaFunction());
        SharedPreferences accountInfo = activity.getSharedPreferences("accountInfo", 0);
        AlvabexPlugin.saveAccount(1, "", "g9", "f9");
        // The save with an empty userId left googleId at the empty value stored by the setup
        // rather than g9.
        assertEquals("", accountInfo.getString("googleId", "?"));

        AlvabexPlugin.saveAccount(4, "u1", "g1", "f1");
        lua(AlvabexPlugin::login);
        assertEquals(login("||"), nextLua());
        // Type 4 logs in as a guest with all ids empty and opens no sign-in screen, even though g1
        // and f1 were saved.
        assertNull(nextScreen());

        AlvabexPlugin.saveAccount(3, "u1", "", "f1");
        lua(AlvabexPlugin::login);
        // Types 3 and 1 with a stored Facebook id open the Facebook login, and the message carries
        // only f1.
        answerNext(LoginManager.REQUEST_CODE, RESULT_OK, facebookUser("f1"));
        assertEquals(login("||f1"), nextLua());

        AlvabexPlugin.saveAccount(1, "u1", "", "f1");
        lua(AlvabexPlugin::login);
        answerNext(LoginManager.REQUEST_CODE, RESULT_OK, facebookUser("f1"));
        assertEquals(login("||f1"), nextLua());

        AlvabexPlugin.saveAccount(6, "u1", "g1", "f1");
        lua(AlvabexPlugin::login);
        // Type 6 opens the Google sign-in, and the message joins the Google account with the
        // stored f1.
        answerNext(AlvabexPlugin.RC_SIGN_IN, RESULT_OK, googleAccount("g1"));
        assertEquals(login("g1|g1@example.com|f1"), nextLua());
    }

    @Test
    public void googleBindSwitchAndRemoveReachTheirLuaHandles() throws Exception {
        // The first bind after start connects the Google client first.
        lua(() -> AlvabexPlugin.bindGoogle(luaFunction()));
        answerNext(AlvabexPlugin.RC_BIND_IN, RESULT_OK, googleAccount("g3"));
        // A bind answers googleId|email; a switch answers the id alone; a remove answers success.
        assertEquals("g3|g3@example.com", nextLua());

        lua(() -> AlvabexPlugin.switchGoogleAccount(luaFunction()));
        answerNext(AlvabexPlugin.RC_SWITCH_IN, RESULT_OK, googleAccount("g2"));
        assertEquals("g2", nextLua());

        lua(() -> AlvabexPlugin.removeBindGoogle("u1", "g3", "", luaFunction()));
        assertEquals("success", nextLua());
    }

    @Test
    public void facebookBindSwitchAndRemoveReachTheirLuaHandles() throws Exception {
        lua(() -> AlvabexPlugin.bindFacebook(luaFunction()));
        answerNext(LoginManager.REQUEST_CODE, RESULT_OK, facebookUser("f2"));
        // Facebook bind and switch each answer only the Facebook id.
        assertEquals("f2", nextLua());

        lua(() -> AlvabexPlugin.switchFacebookAccount(luaFunction()));
        answerNext(LoginManager.REQUEST_CODE, RESULT_OK, facebookUser("f3"));
        assertEquals("f3", nextLua());

        AlvabexPlugin.saveAccount(1, "u1", "g1", "f3");
        lua(() -> AlvabexPlugin.removeBindFacebook("u1", "g1", "f3", luaFunction()));
        assertEquals("", nextLua());
        SharedPreferences accountInfo = activity.getSharedPreferences("accountInfo", 0);
        // Removing the Facebook bind answers an empty string, deletes the stored facebookId and
        // keeps googleId.
        assertFalse(accountInfo.contains("facebookId"));
        assertEquals("g1", accountInfo.getString("googleId", ""));
    }
}
