/*
 * Static bridge between the Cocos2d-x Lua game and Android. Lua calls these methods for device
 * details, the clipboard, location, notifications, photos, store links and saved accounts, and
 * gets answers back through Lua function handles. Work that touches views or intents is posted to
 * the UI thread through MainActivity.s_instance, and each reply to Lua is posted to the GL thread.
 * Two handles live in static fields, one for location fixes and one for picture uploads, and each
 * setter releases the handle it replaces. The picture flow runs in steps: takePhoto or pickPicture
 * stores the handle, the after… callbacks launch the system activity, cropPicture names the output
 * file, and onPictureSaved uploads that file to Parse and returns its URL.
 */
package com.alvabex.clashofrome;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GameHelper {

    public static final String TAG = "GameHelper";
    public static final int PICTURE_SIZE = 160;

    /**
     * When false, isPlayStoreInstalled reports false without asking the package manager.
     */
    private static boolean GOOGLE_PLAY_LOAD = true;
    private static boolean GAME_APK_DEBUG = false;
    /**
     * Server id kept for Lua; it stays empty until setGameServerSid is called.
     */
    private static String GAME_SERVER_SID = "";

    /**
     * Lua function handles. 0 means none is stored, and callbacks fire only while the handle is
     * positive.
     */
    private static int s_locationChangedCallback = 0;
    private static int s_getPictureCallback = 0;

    /**
     * Next notification id. It starts at 1 and grows by one per showNotification call, so each
     * notification gets its own slot instead of replacing the last.
     */
    private static int notificationId = 1;
    /**
     * URL of the last successful upload; the GL-thread runnable in onPictureSaved reads it when it
     * runs.
     */
    private static String upLoadUrl;

    public static final int TAKE_PHOTO_REQUEST_CODE = 801;
    public static final int PICK_PICTURE_REQUEST_CODE = 802;
    public static final int CROP_PICTURE_REQUEST_CODE = 803;
    /**
     * cropPicture replaces this with a per-crop name, and onPictureSaved reads it to find the file
     * to upload, so a crop must come before the upload.
     */
    public static String OUTPUT_NAME = "out.jpg";
    public static final String PHOTO_NAME = "tmp.jpg";

    /**
     * One shared listener serves both GPS and network updates, so stopLocation can remove every
     * request with a single call.
     */
    private static final LocationListener s_locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "location provider: " + provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "location provider: " + provider + " disabled");
        }

        @Override
        public void onLocationChanged(Location location) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            Log.d(TAG, "longitude:" + longitude + ", latitude:" + latitude);

            // The fix is sent as "longitude|latitude", for example 12.49 and 41.89 become
            // "12.49|41.89".
            final String str = longitude + "|" + latitude;
            if (s_locationChangedCallback > 0) {
                // Updates arrive on the UI looper that getLocation registered from, so the Lua
                // call is moved to the GL thread.
                MainActivity.s_instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(s_locationChangedCallback, str);
                    }
                });
            }

            // Every fix is also stored on the Parse installation under "loc", whether or not a Lua
            // handle is set.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installation.put("loc", str);
            installation.saveInBackground();
        }
    };

    private static String configName = "account.ini";
    /**
     * Filled by loadAccountConfig; the position of an entry is the index getAccount takes.
     */
    private static List<AccountConfig> accountInfo;
    public static final String GOOGLE_PLAY_PREFFIX_MARKET = "market://details?id=";
    public static final String GOOGLE_PLAY_PREFFIX_HTTP = "http://play.google.com/store/apps/details?id=";
    public static final String GOOGLE_PLAY_PREFFIX_HTTPS = "https://play.google.com/store/apps/details?id=";
    public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * One saved login. googleId and facebookId default to empty, while userId and tokenId stay
     * null if the line lacks them.
     */
    public static class AccountConfig {
        public String userId;
        public String tokenId;
        public String facebookId = "";
        public String googleId = "";

        /**
         * Capital T, so it does not override Object.toString. It gives
         * "userId=42;tokenId=abc;googleId=;facebookId=", the line format loadAccountConfig parses,
         * and a null field prints as "null".
         */
        public String ToString() {
            String ret = "userId=";
            ret += userId;
            ret += ";tokenId=";
            ret += tokenId;
            ret += ";googleId=";
            ret += googleId;
            ret += ";facebookId=";
            ret += facebookId;
            return ret;

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    public static void clipText(final String text) {
        Log.d(TAG, text);
        // Clipboard access is posted to the UI thread, since Lua calls come from the GL thread.
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below API 11 only the older text ClipboardManager exists; later versions use a
                // labelled ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) MainActivity.s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    
                    clipboard.setText(text);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MainActivity.s_instance.getSystemService(Context.CLIPBOARD_SERVICE);

                    android.content.ClipData clip = android.content.ClipData.newPlainText("clip_text", text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    public static String getDeviceUUID2() {
        return getDeviceUUID(Cocos2dxHelper.getActivity());
    }

    /**
     * Builds a stable id from the Android ID plus, when phone permission allows, the device id and
     * SIM serial. String concatenation turns a null value into "null", so missing values still
     * hash.
     */
    public static final String getDeviceUUID(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // The high 64 bits come from the Android ID hash and the low 64 bits from the
            // device-id hash shifted up 32 bits ORed with the serial hash. A hash of 5 with low
            // bits 0 prints as 00000000-0000-0005-0000-000000000000.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

            return deviceUuid.toString();
        } catch (SecurityException e) {
            // Without phone permission only the Android ID is used
            final String androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            UUID deviceUuid = new UUID(androidId.hashCode(), 0);

            return deviceUuid.toString();
        }
    }

    public static String getInstallationId() {
        // Relies on Parse having been set up in GlobalApplication.onCreate.
        return ParseInstallation.getCurrentInstallation().getInstallationId();
    }

    public static boolean isPlayStoreInstalled(Context ctx) {
        if (GOOGLE_PLAY_LOAD) {
            PackageManager packageManager = ctx.getPackageManager();
            try {
                packageManager.getPackageInfo(GOOGLE_PLAY_PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    // Returns an ID derived from the Android ID, not the hardware MAC address
    public static String getMacAddress() {
        Activity ctx = Cocos2dxHelper.getActivity();
        final String androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The high bits hold the int hash sign-extended, so a hash of -1 gives
        // ffffffff-ffff-ffff-0000-000000000000.
        UUID deviceUuid = new UUID(androidId.hashCode(), 0);

        return deviceUuid.toString();
    }

    public static void setGameServerSid(String sid) {
        GAME_SERVER_SID = sid;
    }

    public static String getGameServerSid() {
        return GAME_SERVER_SID;
    }

    public static Boolean getDebug() {
        return GAME_APK_DEBUG;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface order, or ""
     * when none is found or any exception occurs.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Family is told by text alone: an address with a colon is IPv6.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // Strip the IPv6 zone index
                                int delim = sAddr.indexOf('%');
                                // For example "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static void getLocation(int luaFunctionId) {
        // Releases the old handle first, so Lua does not leak a function each time it calls again.
        if (s_locationChangedCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_locationChangedCallback);
        }
        s_locationChangedCallback = luaFunctionId;

        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationManager mLocationManager = (LocationManager) MainActivity.s_instance.getSystemService(Context.LOCATION_SERVICE);

                    // Without either location permission it returns silently; the handle stays
                    // stored, so restartLocation will try again later.
                    if (ActivityCompat.checkSelfPermission(MainActivity.s_instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.s_instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Both providers report every 3000 ms with a 0.1 m minimum move. Both sit in
                    // one try, so if the GPS request throws, the network request is skipped too.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3 * 1000, 0.1f, s_locationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3 * 1000, 0.1f, s_locationListener);
                } catch (Exception ex) {

                }

            }
        });
    }

    /**
     * Stops the location updates while the game is stopped; restartLocation asks for them again
     * with the same Lua function when it starts. It clears the field first, since getLocation
     * releases the handle that it replaces.
     */
    public static void stopLocation() {
        ((LocationManager) MainActivity.s_instance.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(s_locationListener);
    }

    public static void restartLocation() {
        int luaFunctionId = s_locationChangedCallback;
        // A value of 0 means getLocation was never called, so there is nothing to resume.
        if (luaFunctionId > 0) {
            s_locationChangedCallback = 0;
            getLocation(luaFunctionId);
        }
    }

    public static void exitGame() {
        // Lets the analytics library save its session data before the process is killed.
        MobclickAgent.onKillProcess(MainActivity.s_instance);
        Process.killProcess(Process.myPid());
    }

    public static void reboot() {
        // The new task is started before this process is killed, so the game comes back up as a
        // fresh MainActivity.
        Intent mStartActivity = new Intent(MainActivity.s_instance, MainActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.s_instance.startActivity(mStartActivity);
        Process.killProcess(Process.myPid());
    }

    public static String getVersionName() {
        try {
            PackageInfo pInfo = MainActivity.s_instance.getPackageManager().getPackageInfo(MainActivity.s_instance.getPackageName(), 0);
            return pInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            // "0" and, in getVersionCode, 0 signal that the package info could not be read.
            return "0";
        }
    }

    public static String getlocalFlag() {
        String currentCountry;
        try {
            // ISO country of the default locale, such as "IT", or "" when the locale has none.
            currentCountry = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(currentCountry)) {
                currentCountry = "";
            }
            return currentCountry;
        } catch (Exception e) {
            Log.d(TAG, "getlocalFlag erro!!!");
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            PackageInfo pInfo = MainActivity.s_instance.getPackageManager().getPackageInfo(MainActivity.s_instance.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getProductModel() {
        // Joins the device fields with dashes, for example "maker-brand-X1-28-9" for SDK 28 and
        // release 9.
        return Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT + "-" + Build.VERSION.RELEASE;
    }

    public static void showNotification(Context context, String title, String content) {
        // Tapping opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for all notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        @SuppressWarnings("deprecation")
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);

        NotificationManager m = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        m.notify(notificationId++, builder.build());
    }

    /**
     * takePhoto and pickPicture share s_getPictureCallback, so starting either flow releases the
     * other's pending handle.
     */
    public static void takePhoto(int luaFunctionId) {
        if (s_getPictureCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_getPictureCallback);
        }
        s_getPictureCallback = luaFunctionId;
        // The camera intent itself is launched by afterCameraPremissionCallBack.
        MainActivity.s_instance.checkPremission();
    }

    public static void afterCameraPremissionCallBack() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size shot to tmp.jpg in external storage; the
                    // result comes back under request code 801.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(
                                    Environment.getExternalStorageDirectory(),
                                    PHOTO_NAME)));
                    MainActivity.s_instance.startActivityForResult(intent,
                            TAKE_PHOTO_REQUEST_CODE);
                } catch (SecurityException ex) {
                }
            }
        });
    }

    public static void pickPicture(int luaFunctionId) {
        if (s_getPictureCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_getPictureCallback);
        }
        s_getPictureCallback = luaFunctionId;
        MainActivity.s_instance.checkPremissionForPickPicture();
    }

    public static void afterPickPictureCallback() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the gallery filtered to images; the chosen image comes back under request
                // code 802.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                MainActivity.s_instance.startActivityForResult(intent,
                        PICK_PICTURE_REQUEST_CODE);
            }
        });
    }

    /**
     * Asks the system crop activity for a 1:1 image scaled to 160×160 JPEG, written to a file
     * rather than returned in the intent.
     */
    protected static void cropPicture(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PICTURE_SIZE);
        intent.putExtra("outputY", PICTURE_SIZE);
        intent.putExtra("scale", true);

        // A timestamp name gives each crop its own file, for example a clock of 42000 ms gives
        // "42000.jpg".
        OUTPUT_NAME = System.currentTimeMillis() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), OUTPUT_NAME)));

        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        MainActivity.s_instance.startActivityForResult(intent, CROP_PICTURE_REQUEST_CODE);
    }

    public static void openURLInBrowser(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // When nothing can handle the URL, the call does nothing and shows no error.
        if (intent.resolveActivity(MainActivity.s_instance.getPackageManager()) != null) {
            MainActivity.s_instance.startActivity(intent);
        }
    }

    public static void openFacebookPage(final String pageId) {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String link = "https://www.facebook.com/" + pageId;
                try {
                    PackageInfo info = MainActivity.s_instance.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    if (!(info.versionCode >= 3002850 && !link.isEmpty())) {
                        GameHelper.openURLInBrowser(link);
                        return;
                    }

                    final Uri facebookUri = Uri.parse("fb://facewebmodal/f?href=" + link);
                    final Intent facebook = new Intent(Intent.ACTION_VIEW, facebookUri);
                    MainActivity.s_instance.startActivity(facebook);

                } catch (Exception e) {
                    GameHelper.openURLInBrowser(link);
                }
            }
        });
    }

    protected static void onPictureSaved() {
        // The upload reads OUTPUT_NAME, so it picks up the file from the latest cropPicture call.
        File file = new File(Environment.getExternalStorageDirectory(), OUTPUT_NAME);
        if (!file.exists()) {
            Log.e(TAG, "Upload temp file not found");
            return;
        }

        Log.e(TAG, "upload file " + file.getAbsolutePath());

        final ParseFile f = new ParseFile(file);
        // The upload runs in the background. On failure a toast is posted to the UI thread; on
        // success the URL goes to Lua on the GL thread.
        f.saveInBackground(new SaveCallback() {
            public void done(com.parse.ParseException e) {
                if (e != null) {
                    Log.d(TAG, "ParseException Error:" + e);
                    e.printStackTrace();
                    MainActivity.s_instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.s_instance, "Image uploaded failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.d(TAG, "ParseFile sucess!");
                    upLoadUrl = f.getUrl();
                    Log.d(TAG, "ParseFile url:" + upLoadUrl);
                    // The URL is sent to Lua only while a picture handle is set and Parse returned
                    // a URL.
                    if (s_getPictureCallback > 0 && upLoadUrl != null) {
                        MainActivity.s_instance.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                        s_getPictureCallback, upLoadUrl);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the stored accounts from account.ini in the app's files folder, one account a line as
     * AccountConfig.ToString() writes it. A missing file leaves the list empty.
     */
    public static void loadAccountConfig(Context context) {
        // The list is replaced first, so a reload drops old entries. An IOException part way keeps
        // the lines read so far.
        accountInfo = new ArrayList<AccountConfig>();
        File file = new File(context.getFilesDir(), configName);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                AccountConfig config = new AccountConfig();
                for (String field : line.trim().split(";")) {
                    // It splits at the first '=' only, so a value may itself hold '='. A field
                    // with no '=' gets "", and unknown keys are skipped.
                    String[] pair = field.split("=", 2);
                    String value = pair.length > 1 ? pair[1] : "";
                    switch (pair[0]) {
                        case "userId": config.userId = value; break;
                        case "tokenId": config.tokenId = value; break;
                        case "googleId": config.googleId = value; break;
                        case "facebookId": config.facebookId = value; break;
                    }
                }
                accountInfo.add(config);
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + configName + " failed: " + e);
        }
    }

    public static AccountConfig getAccount(int serverId) {
        // serverId is a list index: with three accounts, 0 to 2 return entries and 3 or -1 return
        // null.
        if (accountInfo == null || accountInfo.size() == 0) {
            return null;
        } else if (serverId < 0 || serverId >= accountInfo.size()) {
            return null;
        }

        return accountInfo.get(serverId);
    }

    public static AccountConfig getGoogleAccount(String userId) {
        if (accountInfo != null) {
            for (int i = 0; i < accountInfo.size(); i++) {
                // Returns the first match. Entries without a googleId keep "", so an empty userId
                // matches the first of them.
                if (accountInfo.get(i).googleId.equals(userId)) {
                    return accountInfo.get(i);
                }
            }
        }

        return null;
    }

    /**
     * A NameNotFoundException means the package is absent, and false is returned.
     */
    public static boolean isAppInstall(Context context, String packname) {
        boolean flag = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packname, 0);
            if (packageInfo != null) {
                flag = true;
            }
        } catch (NameNotFoundException e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Shows a dialog with one button; tapping it opens the link, in the Play Store where possible.
     */
    public static void openStore(final String link, final String storePackageName, final String title, final String btnText, final String contentText) {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.s_instance)
                .setTitle(title)
                .setMessage(contentText)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.s_instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Context ctx = Cocos2dxHelper.getActivity();
                                // With no Play Store the link goes to the browser, whatever its
                                // scheme.
                                if (!isAppInstall(ctx, GOOGLE_PLAY_PACKAGE_NAME)) {
                                    GameHelper.openURLInBrowser(link);
                                    return;
                                }
                                if (!TextUtils.isEmpty(link)) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Links with a Play Store prefix are pinned to that package so
                                    // they skip the app chooser; other links go to any handler.
                                    if (link.startsWith(GOOGLE_PLAY_PREFFIX_HTTP) ||
                                            link.startsWith(GOOGLE_PLAY_PREFFIX_HTTPS) ||
                                            link.startsWith(GOOGLE_PLAY_PREFFIX_MARKET)) {
                                        if (isAppInstall(ctx, GOOGLE_PLAY_PACKAGE_NAME)) {
                                            intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
                                        } else {
                                            if (!TextUtils.isEmpty(storePackageName)
                                                    && isAppInstall(ctx, storePackageName)) {
                                                intent.setPackage(storePackageName);
                                            }
                                        }
                                    }
                                    // Launch failures are only printed, so the dialog simply
                                    // closes.
                                    try {
                                        ctx.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                })
                .show();
            }
        });
    }
}
