/*
 * Hosts the Cocos2d-x game and routes Android callbacks to AlvabexPlugin and GameHelper. onCreate
 * publishes the instance through s_instance, which GameEventPlugin uses as its context, so
 * onCreate has to run before such static calls. Permission requests and activity results come back
 * through Android's callbacks and are dispatched by request code. The lifecycle callbacks forward
 * start, stop and destroy, with location resumed in onStart and stopped in onStop.
 */
package com.alvabex.clashofrome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.auth.api.Auth;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {
    private static final String TAG = "MainActivity";
    /**
     * These two request codes only tell permission results apart in afterPermissionGranted, so
     * they must differ from each other.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 901;
    private static final int PICK_PICTURE_PERMISSION_REQUEST_CODE = 902;

    public static MainActivity s_instance;
    public static CallbackManager callbackManager;
    public static GameRequestDialog requestDialog;

    private AppEventsLogger appEventsLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;

        callbackManager = CallbackManager.Factory.create();
        // Every login outcome clears the wait screen; only success passes on the Facebook user id.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AlvabexPlugin.setWaitScreen(false);
                AlvabexPlugin.handleFacebookLogin(loginResult.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
                AlvabexPlugin.setWaitScreen(false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Facebook login error: " + error.getMessage());
                AlvabexPlugin.setWaitScreen(false);
            }
        });
        requestDialog = new GameRequestDialog(this);

        GameHelper.loadAccountConfig(this);
        AlvabexPlugin.onCreate(this);
    }

    public AppEventsLogger getAppEventsLogger() {
        // Created on first use and reused afterwards.
        if (appEventsLogger == null) {
            appEventsLogger = AppEventsLogger.newLogger(this);
        }
        return appEventsLogger;
    }

    public void checkPremission() {
        requestOrRun(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    public void checkPremissionForPickPicture() {
        requestOrRun(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_PICTURE_PERMISSION_REQUEST_CODE);
    }

    /**
     * If any permission is missing, the whole array is requested again and the action waits for
     * onRequestPermissionsResult. For example, with CAMERA granted but WRITE_EXTERNAL_STORAGE not,
     * both are requested under CAMERA_PERMISSION_REQUEST_CODE. If all are granted, the action runs
     * at once.
     */
    private void requestOrRun(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        afterPermissionGranted(requestCode);
    }

    private void afterPermissionGranted(int requestCode) {
        // An unknown request code does nothing.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            GameHelper.afterCameraPremissionCallBack();
        } else if (requestCode == PICK_PICTURE_PERMISSION_REQUEST_CODE) {
            GameHelper.afterPickPictureCallback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial drops the action without notice. Android gives an empty grantResults
        // when the request is interrupted, and that case runs nothing either.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grantResults.length > 0) {
            afterPermissionGranted(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AlvabexPlugin's codes are tested first, so they take precedence over any GameHelper code
        // of the same value. The Facebook callbackManager gets a result only when
        // AlvabexPlugin.onRquestHelper returns true.
        if (AlvabexPlugin.isHandleAlvaBex(requestCode)) {
            AlvabexPlugin.handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data), requestCode);
        } else if (requestCode == GameHelper.TAKE_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The taken photo is read from the file GameHelper.PHOTO_NAME at the external
                // storage root, not from data.
                GameHelper.cropPicture(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), GameHelper.PHOTO_NAME)));
            }
        } else if (requestCode == GameHelper.PICK_PICTURE_REQUEST_CODE) {
            // Here data is required, because the picked picture's Uri comes from it.
            if (resultCode == Activity.RESULT_OK && data != null) {
                GameHelper.cropPicture(data.getData());
            }
        } else if (requestCode == GameHelper.CROP_PICTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                GameHelper.onPictureSaved();
            }
        } else if (AlvabexPlugin.onRquestHelper(requestCode, resultCode, data)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlvabexPlugin.onStart();
        GameHelper.restartLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlvabexPlugin.onStop();
        GameHelper.stopLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AlvabexPlugin.onDestroy();
    }
}
