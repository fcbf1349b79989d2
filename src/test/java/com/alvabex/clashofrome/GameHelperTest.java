/*
 * Tests the device-side services that the Lua layer reaches through GameHelper and AlvabexPlugin.
 * These cover photo capture and picking with crop and upload, location sent to Lua and to the
 * server's installation record, browser, store, share and friend-request screens, reboot,
 * clipboard, notifications, analytics events, the wait screen, device facts and accounts read from
 * account.ini. Each test starts the activity itself, after first granting permissions or
 * registering packages where the tested path needs them. Screens started for a result are answered
 * by request code, and results that travel through the server are read back from its stored
 * objects.
 */
package com.alvabex.clashofrome;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class GameHelperTest extends AppTestBase {

    /**
     * Wraps the base nextScreen() and fails the test at once when the next screen started for a
     * result has a different request code.
     */
    private ShadowActivity.IntentForResult nextScreen(int requestCode) {
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(requestCode, screen.requestCode);
        return screen;
    }

    @Test
    public void takePhotoUploadsTheCroppedPictureAndLuaGetsItsUrl() throws Exception {
        // Both permissions are granted before start, and the first screen the test then sees is
        // the camera, not a permission request as in pickPicture.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startActivity();
        lua(() -> GameHelper.takePhoto(luaFunction()));
        ShadowActivity.IntentForResult camera = nextScreen(GameHelper.TAKE_PHOTO_REQUEST_CODE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Answering the camera makes the next screen the crop, started under its own request code.
        answer(camera, RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = nextScreen(GameHelper.CROP_PICTURE_REQUEST_CODE);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());

        // A crop that saved no file sends nothing to Lua.
        answer(crop, RESULT_OK, new Intent());
        assertTrue(luaReceived.isEmpty());

        // The picture is written where the crop output is read from, under external storage with
        // OUTPUT_NAME.
        File picture = new File(Environment.getExternalStorageDirectory(), GameHelper.OUTPUT_NAME);
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // Data can be null because the picture is found by its file path. The uploaded file's URL
        // is the server URL plus files/ and ends with OUTPUT_NAME.
        activity.onActivityResult(GameHelper.CROP_PICTURE_REQUEST_CODE, RESULT_OK, null);
        String url = nextLua();
        assertTrue(url, url.startsWith(server.url() + "files/") && url.endsWith(GameHelper.OUTPUT_NAME));
    }

    @Test
    public void pickPictureAsksForThePermissionThenCropsThePickedImage() throws Exception {
        startActivity();
        lua(() -> GameHelper.pickPicture(luaFunction()));
        // No permission was granted, so pickPicture first opens the permission request, and the
        // picker waits for the grant.
        assertTrue(nextScreen().intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker is started after the grant is handled; idle runs that work before nextScreen
        // looks for it.
        idle();
        ShadowActivity.IntentForResult picker = nextScreen(GameHelper.PICK_PICTURE_REQUEST_CODE);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(picker, RESULT_OK, new Intent().setData(picked));
        // The picked image's URI becomes the crop intent's data.
        assertEquals(picked, nextScreen(GameHelper.CROP_PICTURE_REQUEST_CODE).intent.getData());
    }

    @Test
    public void locationReachesLuaAndTheInstallation() throws Exception {
        startActivity();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        lua(() -> GameHelper.getLocation(luaFunction()));
        // Without location permission, getLocation registers no update listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lua(() -> GameHelper.getLocation(luaFunction()));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(12.5);
        location.setLatitude(41.9);
        // Lua receives longitude|latitude in that order: 12.5 then 41.9.
        shadowOf(locationManager).simulateLocation(location);
        assertEquals("12.5|41.9", nextLua());

        // Updates stop while the game is stopped and start again with it.
        controller.pause().stop();
        // Stopping the activity removes the listener; restart and resume, then idle, register it
        // again.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.restart().resume();
        idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The location reaches the server asynchronously. The loop polls the _Installation
        // objects, up to 200 times with 50 ms between checks, for the one matching this
        // installation id, and stops early once its loc reads 12.5|41.9.
        String loc = null;
        for (int i = 0; i < 200 && !"12.5|41.9".equals(loc); i++) {
            Thread.sleep(50);
            for (JSONObject installation : server.objects("_Installation")) {
                if (installation.getString("installationId").equals(GameHelper.getInstallationId())) {
                    loc = installation.optString("loc");
                }
            }
        }
        assertEquals("12.5|41.9", loc);
    }

    @Test
    public void linksStoreShareAndRequestsStartTheirScreens() throws Exception {
        installPlayStore();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // A browser activity with a VIEW filter for https URLs lets the link intents resolve to an
        // activity.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        startActivity();

        lua(() -> GameHelper.openURLInBrowser("https://example.com/news"));
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        lua(() -> GameHelper.openFacebookPage("clashofrome"));
        assertEquals("https://www.facebook.com/clashofrome", shadowOf(activity).getNextStartedActivity().getDataString());

        String storeLink = GameHelper.GOOGLE_PLAY_PREFFIX_MARKET + "com.alvabex.clashofrome";
        lua(() -> GameHelper.openStore(storeLink, "", "New version", "Update", "Update now"));
        // openStore only shows a dialog; the store intent starts after the positive button is
        // clicked and idle runs. The intent targets GOOGLE_PLAY_PACKAGE_NAME with the given link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(storeLink, store.getDataString());
        assertEquals(GameHelper.GOOGLE_PLAY_PACKAGE_NAME, store.getPackage());

        lua(() -> AlvabexPlugin.share(""));
        // An empty link makes share fall back to the Play Store HTTPS page of the app's own
        // package.
        assertEquals(GameHelper.GOOGLE_PLAY_PREFFIX_HTTPS + "com.alvabex.clashofrome", nextScreen().intent.getDataString());
        lua(() -> AlvabexPlugin.share("https://example.com/battle", "", "title", "message", ""));
        // The five-argument share uses the given link as the screen's data.
        assertEquals("https://example.com/battle", nextScreen().intent.getDataString());

        lua(AlvabexPlugin::getInvitableFriends);
        // The friends screen carries the title extra shown; request passes its last argument as
        // the message extra.
        assertEquals("Ace of Empires", nextScreen().intent.getStringExtra("title"));
        lua(() -> AlvabexPlugin.request(1, "", "", "Join my legion"));
        assertEquals("Join my legion", nextScreen().intent.getStringExtra("message"));

        lua(GameHelper::reboot);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // reboot starts MainActivity again and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clipboardNotificationEventsAndWaitScreen() throws Exception {
        startActivity();
        lua(() -> GameHelper.clipText("ROME-42"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROME-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        GameHelper.showNotification(activity, "Legion ready", "Your troops are trained");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted by one showNotification call.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        lua(() -> AlvabexPlugin.onEvent("battle_won"));
        lua(() -> AlvabexPlugin.onEvent("level_up", "level", "3"));
        List<String> events = FirebaseAnalytics.getInstance(activity).events;
        // An event with a key and value is logged as name key=value; the one-argument form logs
        // the name alone.
        assertEquals("level_up level=3", events.get(events.size() - 1));
        assertEquals("battle_won", events.get(events.size() - 2));

        lua(() -> AlvabexPlugin.setWaitScreen(true));
        Dialog first = ShadowDialog.getLatestDialog();
        lua(() -> AlvabexPlugin.setWaitScreen(true));
        // A second setWaitScreen(true) dismisses the dialog already showing and shows a new one;
        // false then hides the latest.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        lua(() -> AlvabexPlugin.setWaitScreen(false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installedAppsAndDeviceFacts() throws Exception {
        startActivity();
        assertTrue(AlvabexPlugin.checkInstalled(activity, "com.alvabex.clashofrome"));
        assertFalse(AlvabexPlugin.checkInstalled(activity, "com.example.missing"));
        // Returns false here because no PayPal package is registered.
        assertFalse(AlvabexPlugin.checkPaypalWalletInstalled(activity));

        assertEquals(GameHelper.getDeviceUUID(activity), GameHelper.getDeviceUUID2());
        assertFalse(GameHelper.getMacAddress().isEmpty());
        assertFalse(GameHelper.getInstallationId().isEmpty());
        assertFalse(GameHelper.getProductModel().isEmpty());
        // The next four values follow from the test environment: version name 1.0, version code 1,
        // flag US and debug off.
        assertEquals("1.0", GameHelper.getVersionName());
        assertEquals(1, GameHelper.getVersionCode());
        assertEquals("US", GameHelper.getlocalFlag());
        assertFalse(GameHelper.getDebug());
        GameHelper.setGameServerSid("s7");
        assertEquals("s7", GameHelper.getGameServerSid());
    }

    @Test
    public void storedAccountsComeFromAccountIni() throws Exception {
        startActivity();
        // With no account.ini present, index 0 finds no account and returns null.
        assertNull(GameHelper.getAccount(0));

        GameHelper.AccountConfig second = new GameHelper.AccountConfig();
        second.userId = "u2";
        second.tokenId = "t2";
        second.googleId = "g2";
        Files.write(new File(app().getFilesDir(), "account.ini").toPath(),
                ("userId=u1;tokenId=t1;googleId=g1;facebookId=f1\n" + second.ToString() + "\n").getBytes());
        // Starting again makes the file, now present, be read. Index 1 is the second line, g1 is
        // looked up by googleId, and index 5 is past the two lines, giving null.
        startActivity();
        assertEquals("u2", GameHelper.getAccount(1).userId);
        assertEquals("f1", GameHelper.getGoogleAccount("g1").facebookId);
        assertNull(GameHelper.getAccount(5));
    }
}
