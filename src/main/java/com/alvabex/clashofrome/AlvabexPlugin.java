/*
 * Connects a Cocos2d-x Lua game to Android services: account login and binding through Google
 * Sign-In and Facebook, Google Play in-app purchases and subscriptions, analytics, and Facebook
 * requests and sharing. Lua hands over integer function handles, which are kept in static fields,
 * usually retained through Cocos2dxLuaJavaBridge, and later called on the GL thread with
 * pipe-separated strings. SDK work is posted to the UI thread, so all static state is shared
 * between the two threads. onCreate must run first, because it builds the GoogleApiClient and
 * starts the IabHelper setup that the billing methods check. Each Google account action records a
 * request code in mGoogleAccountRequestCode, so a connect callback or an activity result can
 * resume the right flow, and login reads the "accountInfo" preferences that saveAccount writes.
 */
package com.alvabex.clashofrome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.alvabex.clashofrome.iap.IabBroadcastReceiver;
import com.alvabex.clashofrome.iap.IabHelper;
import com.alvabex.clashofrome.iap.IabResult;
import com.alvabex.clashofrome.iap.Inventory;
import com.alvabex.clashofrome.iap.Purchase;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AlvabexPlugin {
    private static final Boolean ChannelTestAPK = false;
	public static final String TAG = "AlvabexPlugin";

	/**
	 * Request codes for Google account actions. RC_SIGN_IN, RC_BIND_IN and RC_SWITCH_IN are passed
	 * to startActivityForResult. RC_GOOGLE_LOGIN and RC_REMOVE_IN are only stored in
	 * mGoogleAccountRequestCode to mark a pending action, and a queued Google login still launches
	 * its activity with RC_SIGN_IN.
	 */
	public static final int RC_NONE = 0;
	public static final int RC_SIGN_IN = 999;
	public static final int RC_BIND_IN = 666;
	public static final int RC_GOOGLE_LOGIN = 998;
	public static final int RC_SWITCH_IN = 777;
    public static final int RC_REMOVE_IN = 444;
	/**
	 * Pending Google action, read when the client connects or when a sign-out result arrives;
	 * RC_NONE means nothing is queued. removeBindGoogle compares against it to drop a second
	 * removal request.
	 */
	private static int mGoogleAccountRequestCode = RC_NONE;
	/**
	 * Lua handles for the bind, remove and switch results. Zero means none is registered. Each is
	 * retained when set, called once on the GL thread and then released and zeroed.
	 */
	private static int mBindCallBack = 0;
    private static int removeBindCallback = 0;
	private static int switchGoogleCallBack = 0;
	private static GoogleSignInOptions gso;
	private static GoogleApiClient mGoogleApiClient;

	/**
	 * Becomes null in onDestroy. Every billing listener checks it first and returns, so results
	 * that arrive after teardown are ignored.
	 */
	private static IabHelper mHelper;
	private static String base64EncodedPublicKey;
	private static IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Request code for both purchase and subscription flows. The activity result for it must reach
	 * mHelper through onRquestHelper, or the purchase listener is never called.
	 */
	private static final int RC_REQUEST = 19999;

	/**
	 * At most one progress dialog is referenced. setWaitScreen always dismisses the old one before
	 * it may show another, and handleGoogleSignInResult also dismisses it.
	 */
	private static ProgressDialog pd;

	/**
	 * Lua handle that receives login messages from _callback. It is replaced through setCallback;
	 * zero means login results are dropped.
	 */
	private static int s_callback = 0;
    /**
     * Last account action, either loaded from preferences by login or set by saveAccount,
     * bindFacebook or switchFacebookAccount. Its value steers login, the failure branch of
     * handleGoogleSignInResult and handleFacebookLogin.
     */
    private static String lastAccountAction = "";
    /**
     * Sent as the developer payload with both purchase launches in pay and with the launch in
     * subscribe.
     */
    private static String developerPayload = "alvabex.com.aoe";

    /**
     * Current account data, reported to Lua by loginCallLua. An empty string means the account has
     * no link of that kind.
     */
    public static String ACCOUNT_FACEBOOK_ID = "";
	private static String ACCOUNT_USER_ID = "";
    private static String ACCOUNT_GOOGLE_ID = "";
	private static String ACCOUNT_GOOGLE_EMAIL = "";
	private static String ACCOUNT_TOKEN_ID = "";
    private static String InstallationId;
	private static boolean enableBluePay = true;

	/**
	 * The previous handle is released only when it is positive, so zero stands for no handle. The
	 * new handle is stored as given.
	 */
	public static void setCallback(int callback) {
		if (s_callback > 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(s_callback);
		}
        s_callback = callback;
	}

	/**
	 * Sign-in options request the email, which handleGoogleSignInResult later stores. The client
	 * is built without being connected; the login, bind, switch and remove paths call connect()
	 * when they need it. The IabHelper is created with the public key string resource and sets
	 * itself up asynchronously, so pay and subscribe check isSetupDone before they use it.
	 */
	public static void onCreate(Activity activity) {
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Log.d(TAG, "GoogleApiclient onConnected");
                        // Runs whatever action was queued before connect() was called. This is how
                        // login, bind, switch and remove continue when the client was not yet connected.
                        actionConnectSuccess();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d(TAG, "GoogleApiclient onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Toast.makeText(MainActivity.s_instance, "connect error:" + connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "GoogleApiclient connection failed,error:" + connectionResult.getErrorMessage());
                        // The queued action ends here; a queued Google login goes on as a failed sign-in.
                        if (mGoogleAccountRequestCode == RC_GOOGLE_LOGIN) {
                            handleGoogleSignInResult(new GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR), RC_SIGN_IN);
                        }
                        mGoogleAccountRequestCode = RC_NONE;
                    }
                })
                .build();


		//init iab helper
		base64EncodedPublicKey = activity.getString(R.string.googleplay_app_key);
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		// A failed setup is only recorded as an IAPSetup object in Parse, with the message, the
		// response code and, when a Parse user is signed in, its username. Nothing is shown to the
		// player until a later pay call finds setup not done.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					final ParseObject parseObject = new ParseObject("IAPSetup");
					parseObject.put("message", result.getMessage());
					parseObject.put("response", result.getResponse());
					ParseUser parseUser = ParseUser.getCurrentUser();
					if( null != parseUser ){
						parseObject.put("uid",parseUser.getUsername());
					}
					parseObject.saveInBackground();
					return;
				}

				// On success nothing more is done here; purchases are started later, on demand, by
				// pay and subscribe.
				if (mHelper == null) return;
			}
		});
	}

	/**
	 * Runs after a successful purchase has been consumed. Consuming is what lets the same managed
	 * SKU be bought again. The outcome is written to Parse as ConsumeFinished or ConsumeFailed,
	 * but Lua is not told about either outcome.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null) return;
			String stateInfo = "";
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				stateInfo = "ConsumeFinished";
			}
			else {
				Log.d(TAG, "Error while consuming: " + result);
				stateInfo = "ConsumeFailed";
			}
			parseUpPayLoad(purchase.getSku(),purchase.getOrderId(),result.toString(), stateInfo);
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Shared completion listener for one-time purchases from pay and for subscriptions from
	 * subscribe. A failure is written to Parse and then returns without calling Lua. When the
	 * purchase object is missing, the record uses "no-sku" and "no-order".
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) return;

			String stateInfo = "PurchaseFinished";
			String sku = "";
			String orderId = "";
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				stateInfo = "PurchaseFailed";
				if( null != purchase ){
					stateInfo = "PurchaseFailed";
					sku = purchase.getSku();
					orderId = purchase.getOrderId();
					parseUpPayLoad(sku,orderId,result.toString(), stateInfo);
				}else{
					sku = "no-sku";
					orderId = "no-order";
					parseUpPayLoad(sku,orderId,result.toString(), stateInfo);
				}
				return;
			}

			if (purchase == null) {
				return;
			}

			Log.d(TAG, "Purchase successful.");
			sku = purchase.getSku();
			orderId = purchase.getOrderId();

			try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                // Lua is called, and the success is written to Parse, only when a pay callback is
                // registered. The handle is not released after this call, so it stays in place
                // until setPayCallBack replaces it.
                if( payCallback > 0){
                    // Fields are joined with "|". For example, sku "gem1", order "A1" and purchase
                    // time 1500 give "gem1|A1|1500|" followed by the raw purchase JSON, a "|" and
                    // the signature.
                    final String callbackFormat = sku+"|"+orderId+"|"+String.valueOf(purchase.getPurchaseTime())+"|"+purchase.getOriginalJson()+"|"+purchase.getSignature();
                    MainActivity.s_instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payCallback, callbackFormat );
                        }
                    });
                    parseUpPayLoad(sku,orderId,result.toString(), stateInfo);
                }
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.d(TAG, "Error consuming gas. Another async operation in progress.");
				return;
			}
		}
	};

	/**
	 * Writes one IabPayLoad record in the background for each billing step. The record is tagged
	 * with the current user id and device token, and stateInfo tells which step produced it, for
	 * example PurchaseFailed or payQueryInventoryFailed.
	 */
	static void parseUpPayLoad( String sku,String orderId,String result, String stateInfo ){
		final ParseObject parseObject = new ParseObject("IabPayLoad");
		parseObject.put("uid",ACCOUNT_USER_ID);
		parseObject.put("token",ACCOUNT_TOKEN_ID);
		parseObject.put("sku",sku);
		parseObject.put("orderId",orderId);
		parseObject.put("result",result);
		parseObject.put("stateInfo",stateInfo);
		parseObject.saveInBackground();
	}

	/**
	 * The return value is inverted. It is true only when mHelper exists and did not consume the
	 * result, meaning the caller should handle it itself. It is false when the helper handled the
	 * result and also when mHelper is null.
	 */
	public static boolean onRquestHelper( int requestCode, int resultCode, Intent data ){
		Log.d( TAG,  "onRquestHelper(" + requestCode + "," + resultCode + "," + data  );
		if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data )) {
			return true;
		}
		Log.d(TAG, "onRquestHelper handled by IABUtil."  );
		return false;
	}

	/**
	 * disposeWhenFinished is called before the field is cleared, so that late listener callbacks
	 * stop at their mHelper null checks. Any exception during teardown is logged and swallowed.
	 */
	public static void onDestroy() {
		try{
			Log.d(TAG, "Google Play Destroying helper.");
			if (mHelper != null) {
				mHelper.disposeWhenFinished();
				mHelper = null;
			}
		}catch ( Exception e ){
			Log.d(TAG,  "Error AlvabexPlugin onDestroy :" + e );
		}
	}

	public static void onStart() {

	}

	public static void onStop() {

	}

    /**
     * Sends the uid to every analytics and reporting SDK used here: Umeng profile sign-in, the
     * Parse installation, the Firebase user id and a "login" event, the Facebook AppEventsLogger
     * user id and the Crashlytics user identifier.
     */
    private static void notifyLogin(String uid, String token) {
        UMGameAgent.onProfileSignIn("gp",uid);

        ParseInstallation.getCurrentInstallation().put("uid", uid );
        ParseInstallation.getCurrentInstallation().saveInBackground();

        FirebaseAnalytics.getInstance(MainActivity.s_instance).setUserId(uid);

        Bundle bundle = new Bundle();
        bundle.putString("uid",uid);
        FirebaseAnalytics.getInstance(MainActivity.s_instance).logEvent("login", bundle);

        MainActivity.s_instance.getAppEventsLogger();
        AppEventsLogger.setUserID(uid);

        Crashlytics.setUserIdentifier(uid);
    }

	/**
	 * Lua may only be called on the GL thread, so the message is posted there. It is silently
	 * dropped when no login handle is registered.
	 */
	private static void _callback(final String message) {
		if (s_callback > 0) {
			MainActivity.s_instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(s_callback, message);
				}
			});
		}
	}

	/**
	 * Only logs the result; no state changes and no Lua call.
	 */
	public static void oasisCallback(boolean success, String extOrMessage) {
		Log.d(TAG, "oasisCallback success:" + (success ? "true" : "false") + ", extOrMessage:" + extOrMessage);
	}

	public static void android_log(String message) {
		Log.e("lua", message);
	}

	/**
	 * Runs on the UI thread. An existing dialog is always dismissed first, so passing false simply
	 * hides it. A new dialog is shown only when the activity exists and is not finishing.
	 */
	public static void setWaitScreen(final boolean flag) {
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd != null) pd.dismiss();
				pd = null;
				if (flag && MainActivity.s_instance != null && !MainActivity.s_instance.isFinishing()) {
					pd = ProgressDialog.show(MainActivity.s_instance, null, null);
				}
			}
		});
	}

    /**
     * Chooses a login path from the saved lastAction. For example, "rebindGoogle" with facebookId
     * "123" starts a Facebook login, while the same action with an empty facebookId logs in as a
     * guest. "newgame" always logs in as a guest. Any other non-empty action prefers Google, then
     * Facebook, then guest. An empty lastAction leaves the stored ids unread and logs in as a
     * guest.
     */
    public static void login() {
        ACCOUNT_TOKEN_ID = GameHelper.getDeviceUUID(Cocos2dxHelper.getActivity());
        InstallationId = ParseInstallation.getCurrentInstallation().getInstallationId();

        SharedPreferences accountInfo = MainActivity.s_instance.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        // This static field is read again later, by handleGoogleSignInResult and
        // handleFacebookLogin, so this load affects those flows too.
        lastAccountAction = accountInfo.getString("lastAction", "");

        if (!lastAccountAction.equals("")) {
            ACCOUNT_USER_ID = accountInfo.getString("uid", "");
            ACCOUNT_GOOGLE_ID = accountInfo.getString("googleId", "");
            ACCOUNT_FACEBOOK_ID = accountInfo.getString("facebookId", "");
            if (lastAccountAction.equals("rebindGoogle")) {
                if (!ACCOUNT_FACEBOOK_ID.equals("")) {
                    loginBindFacebook();
                } else {
                    loginNotBind();
                }
                return;
            } else if (lastAccountAction.equals("rebindFacebook")) {
                if (!ACCOUNT_GOOGLE_ID.equals("")) {
                    loginBindGoogle();
                } else {
                    loginNotBind();
                }
                return;
            } else if (lastAccountAction.equals("newgame")) {
                loginNotBind();
                return;
            } else {
                if (!ACCOUNT_GOOGLE_ID.equals("")) {
                    loginBindGoogle();
                    return;
                } else if (!ACCOUNT_FACEBOOK_ID.equals("")) {
                    loginBindFacebook();
                    return;
                }
            }
        }
        loginNotBind();
    }

    /**
     * Clears the Google and Facebook ids and the email but keeps ACCOUNT_USER_ID. It then
     * refreshes the device token and installation id and reports a guest login to Lua.
     */
    public static void loginNotBind() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ACCOUNT_GOOGLE_ID = "";
                ACCOUNT_FACEBOOK_ID = "";
                ACCOUNT_GOOGLE_EMAIL = "";
                ACCOUNT_TOKEN_ID = GameHelper.getDeviceUUID(Cocos2dxHelper.getActivity());
                InstallationId = ParseInstallation.getCurrentInstallation().getInstallationId();
                loginCallLua();
            }
        });
    }

    /**
     * When the client is connected, the sign-in activity starts at once with RC_SIGN_IN. Otherwise
     * the login is queued as RC_GOOGLE_LOGIN, and actionConnectSuccess first signs out and then
     * launches the same activity.
     */
    public static void loginBindGoogle() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient.isConnected()) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    MainActivity.s_instance.startActivityForResult(signInIntent, RC_SIGN_IN);
                    setWaitScreen(true);
                } else {
                    mGoogleAccountRequestCode = RC_GOOGLE_LOGIN;
                    mGoogleApiClient.connect();
                }
            }
        });

    }

    /**
     * Starts the Facebook login with only the public_profile read permission. The result does not
     * come back through this method; handleFacebookLogin takes the Facebook id once one is
     * obtained.
     */
    public static void loginBindFacebook() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWaitScreen(true);
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.s_instance, Arrays.asList("public_profile"));
            }
        });
    }

    /**
     * RC_REMOVE_IN is left out because a removal never launches an activity, so no activity result
     * carries that code.
     */
    public static boolean isHandleAlvaBex( int requestCode ) {
		return (requestCode == RC_SIGN_IN || requestCode == RC_SWITCH_IN || requestCode == RC_BIND_IN || requestCode == RC_GOOGLE_LOGIN );
	}

    /**
     * On the UI thread, this dismisses the wait dialog and, on success, stores the Google id and
     * email. It then branches on requestCode. Bind and switch answer Lua only on success, so after
     * a failure their handles stay registered. Any other code counts as a login: success reports
     * the login. After a failure, the saved action "rebindGoogle" still completes the login with
     * the ids already held; otherwise a dialog offers a guest login or a retry.
     */
    public static void handleGoogleSignInResult(final GoogleSignInResult result, final int requestCode) {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "handleSignInResult:" + result.isSuccess());
                boolean isSuccess = result.isSuccess();
                GoogleSignInAccount acct = result.getSignInAccount();

                if(pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                if (isSuccess) {
                    // The account is read only on success; on failure getSignInAccount may give no
                    // account.
                    ACCOUNT_GOOGLE_ID = acct.getId();
                    ACCOUNT_GOOGLE_EMAIL = acct.getEmail();
                }

                if (requestCode == RC_BIND_IN) {
                    if (isSuccess) {
                        bindCallBack();
                    }
                } else if (requestCode == RC_SWITCH_IN) {
                    if (isSuccess) {
                        switchGoogleCallback(ACCOUNT_GOOGLE_ID);
                    }
                } else if (requestCode == RC_GOOGLE_LOGIN) {
                    if (isSuccess) {
                        loginCallLua();
                    } else {
                        new AlertDialog.Builder(MainActivity.s_instance)
                                .setTitle(MainActivity.s_instance.getResources().getString(R.string.login_tip_title))
                                .setMessage(MainActivity.s_instance.getResources().getString(R.string.google_no_account))
                                .setPositiveButton(MainActivity.s_instance.getResources().getString(R.string.tip_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    if (isSuccess) {
                        loginCallLua();
                    } else if (lastAccountAction.equals("rebindGoogle")) {
                        loginCallLua();
                    } else {
                        new AlertDialog.Builder(MainActivity.s_instance)
                                .setTitle(MainActivity.s_instance.getResources().getString(R.string.login_tip_title))
                                .setMessage(MainActivity.s_instance.getResources().getString(R.string.login_tip))
                                .setPositiveButton(MainActivity.s_instance.getResources().getString(R.string.tip_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        loginNotBind();
                                    }
                                })
                                .setNegativeButton(MainActivity.s_instance.getResources().getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel and back both call login() again. login re-reads
                                        // the preferences and may start the same Google sign-in
                                        // again.
                                        login();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        login();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    private static void ParseBindGoogle(final Boolean isBindFacebook, final Boolean isFirst) {
    }

    /**
     * Logs a Firebase event by name. This form sends an empty parameter bundle.
     */
    public static void onEvent( String eventName ) {
        FirebaseAnalytics.getInstance(MainActivity.s_instance).logEvent(eventName, new Bundle());
    }

    /**
     * Sends exactly one string parameter with the event.
     */
    public static void onEvent( String eventName, String objectKey, String objectValue ) {
        Bundle bundle = new Bundle();
        bundle.putString(objectKey, objectValue );
        FirebaseAnalytics.getInstance(MainActivity.s_instance).logEvent(eventName, bundle);
    }

    /**
     * Looks up the wallet app by its package name through checkInstalled.
     */
    public static boolean checkPaypalWalletInstalled(Context context) {
        return checkInstalled(context, "com.paypal.android.p2pmobile");
    }

    /**
     * Only whether the package exists matters.
     */
    public static boolean checkInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends login|uid|token|googleId|email|facebookId|installationId. Empty values keep their
     * slots, so a guest gives "login|u1|t1||||i1" and Lua can split the fields by position.
     */
    private static void loginCallLua() {
        notifyLogin(ACCOUNT_USER_ID,ACCOUNT_TOKEN_ID);
        _callback("login|" + ACCOUNT_USER_ID + "|" + ACCOUNT_TOKEN_ID + "|" + ACCOUNT_GOOGLE_ID + "|" + ACCOUNT_GOOGLE_EMAIL + "|" + ACCOUNT_FACEBOOK_ID + "|" + InstallationId);
    }

    // UID GoogleUID FacebookUid
    public static void saveAccount(int actionType, String uid, String googleId, String facebookId) {
        // An empty uid is rejected before any field or preference changes, so the previously
        // stored account stays intact.
        if (uid.equals("")) {
            Log.d(TAG, "saveAccount uid error! uid =" + uid + " googleId=" + googleId + " facebookId=" + facebookId);
            return;
        }

        ACCOUNT_USER_ID = uid;
        ACCOUNT_GOOGLE_ID = googleId;
        ACCOUNT_FACEBOOK_ID = facebookId;

        SharedPreferences accountInfo = MainActivity.s_instance.getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accountInfo.edit();

        // Types map to actions: 1 login, 2 bindGoogle, 3 rebindGoogle, 4 newgame, 5 switchGoogle,
        // 6 rebindFacebook. Any other type keeps the previous lastAccountAction and saves it again
        // together with the new ids.
        if (actionType == 1) { //login
            lastAccountAction = "login";
        } else if (actionType == 4) { //newgame
            lastAccountAction = "newgame";
        } else if (actionType == 3) {
            lastAccountAction = "rebindGoogle";
        }  else if (actionType == 2) {
            lastAccountAction = "bindGoogle";
        } else if (actionType == 5) {
            lastAccountAction = "switchGoogle";
        } else if (actionType == 6) {
            lastAccountAction = "rebindFacebook";
        }

        editor.putString("lastAction", lastAccountAction);
        editor.putString("uid", uid);
        editor.putString("googleId", googleId);
        editor.putString("facebookId", facebookId);
        // commit writes synchronously, so the next login call, even after a restart, reads these
        // values.
        editor.commit();
    }

	/**
	 * SKUs starting with "sub." are passed on to subscribe before anything is recorded. Otherwise
	 * the price is recorded, the pay callback is registered, and on the UI thread the Play Store
	 * and the helper setup are checked, each failure showing only a toast.
	 */
	public static void pay(final String configSku, final String _price, final String ext, String paymentType, int callback) {
        if (configSku.startsWith("sub.") ) {
            subscribe( configSku, _price, ext,  paymentType,  callback );
            return;
        }

        productPriceMap.put(configSku, _price);
        GameEventPlugin.payInitRecord(configSku,_price);

        setPayCallBack(callback);
		Log.d(TAG, "pay configSku:" + configSku + ", price:" + _price + ", ext:" + ext );
        final float price = Float.parseFloat(_price);
        final int amountUSD = Math.round(price * 100);

		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( !GameHelper.isPlayStoreInstalled( Cocos2dxHelper.getActivity() ) ){
					Toast.makeText(MainActivity.s_instance, "Google player not Install!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (mHelper == null || !mHelper.isSetupDone() ) {
					Toast.makeText(MainActivity.s_instance, "Google checkout setup failed!", Toast.LENGTH_SHORT).show();
                    return;
				}

				try{
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(configSku);
					// The inventory is queried for this single SKU first. If an unconsumed
					// purchase of it is still owned, that purchase is consumed before the new
					// purchase flow launches, because Play refuses to sell an owned managed
					// product again. The launch in the consume callback ignores the consume
					// result.
					mHelper.queryInventoryAsync(false, additionalSkuList,null, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (mHelper == null) return;
							if (result.isFailure()) {
								parseUpPayLoad( configSku,"unknow",result.toString(),"payQueryInventoryFailed" );
								return;
							}else{
								try {
									if (inv.hasPurchase(configSku)) {       // if we already have the bought a product, consume it.
										mHelper.consumeAsync(inv.getPurchase(configSku), new IabHelper.OnConsumeFinishedListener() {
											@Override
											public void onConsumeFinished(Purchase purchase, IabResult result) {
												try {
													mHelper.launchPurchaseFlow(MainActivity.s_instance, configSku, RC_REQUEST,
															mPurchaseFinishedListener, developerPayload);
												} catch (Exception e) {
													Log.d(TAG, "Error onConsumeFinished :" + e);
												}
											}
										});
									} else {
										mHelper.launchPurchaseFlow(MainActivity.s_instance, configSku, RC_REQUEST,
												mPurchaseFinishedListener, developerPayload);
									}
								} catch (IabHelper.IabAsyncInProgressException e) {
									Log.d(TAG, "Error onQueryInventoryFinished :" + e);
								}
							}
						}
					});
				}catch( IabHelper.IabAsyncInProgressException e ){
					Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
				}

			}
		});

    }



    /**
     * Registers the login handle, then picks a channel. "google" falls back to a guest login when
     * the Play Store is missing, and an unknown channel name starts nothing.
     */
    public static void thirdpartLogin(String thirdpartChannel, int callbackId) {
	    setCallback(callbackId);
	    if ("guest".equals(thirdpartChannel)) {
            loginNotBind();
        }else if ("google".equals(thirdpartChannel)) {
            if( !GameHelper.isPlayStoreInstalled( Cocos2dxHelper.getActivity() ) ){
                loginNotBind();
            } else {
                loginBindGoogle();
            }
        } else if ("facebook".equals(thirdpartChannel)) {
            loginBindFacebook();
        }
    }

	public static void showMenu(int gravity, boolean leftMenu) {
		Log.d(TAG, "showMenu location:" + gravity + ", type:" + (leftMenu ? "true" : "false"));
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

    /**
     * Lua handle for purchase results, shared by pay and subscribe. It is set through
     * setPayCallBack, which releases the old handle and retains the new one.
     */
    private static int payCallback = 0;
    private static void setPayCallBack(int callBack) {
        if (payCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallback);
        }
        payCallback = callBack;
        Cocos2dxLuaJavaBridge.retainLuaFunction(payCallback);
    }


    /**
     * The parameter shadows the static field, so the value passed in decides the branch. Bind and
     * switch relaunch sign-in with their own code so the result returns to the matching branch of
     * handleGoogleSignInResult. Removal just reports success.
     */
    private static void actionSignout(int mGoogleAccountRequestCode) {
		if (mGoogleAccountRequestCode == RC_BIND_IN) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			MainActivity.s_instance.startActivityForResult(signInIntent, RC_BIND_IN);
			setWaitScreen(true);
        } else if (mGoogleAccountRequestCode == RC_REMOVE_IN) {
            removeBindCallBack();
        } else if (mGoogleAccountRequestCode == RC_SWITCH_IN) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			MainActivity.s_instance.startActivityForResult(signInIntent, RC_SWITCH_IN);
			setWaitScreen(true);
		}
	}

    /**
     * Switch and remove call revokeAccess, which drops the app's grant for the account. Login and
     * bind only call signOut, so the account chooser still appears. The field is reset to RC_NONE
     * at once, before any of these asynchronous results arrive.
     */
    private static void actionConnectSuccess() {
	    if (mGoogleAccountRequestCode == RC_BIND_IN) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            actionSignout(RC_BIND_IN);
                        }
                    });
        } else if (mGoogleAccountRequestCode == RC_REMOVE_IN) {
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            removeBindCallBack();
                        }
                    });
        } else if (mGoogleAccountRequestCode == RC_SWITCH_IN) {
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                            MainActivity.s_instance.startActivityForResult(signInIntent, RC_SWITCH_IN);
                            setWaitScreen(true);
                        }
                    });
        } else if (mGoogleAccountRequestCode == RC_GOOGLE_LOGIN) {
            // The queued login launches with RC_SIGN_IN, so its result takes the general login
            // branch of handleGoogleSignInResult, including the retry dialog on failure.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                            MainActivity.s_instance.startActivityForResult(signInIntent, RC_SIGN_IN);
                            setWaitScreen(true);
                            }
                    });
        }
        mGoogleAccountRequestCode = RC_NONE;
	}

	/**
	 * Returns false with no side effects when the Play Store is missing, so callers never register
	 * a Lua handle for a flow that cannot start. Otherwise the code is stored before the UI-thread
	 * work so onConnected can find it. A connected client signs out first; a disconnected one
	 * connects and leaves the rest to actionConnectSuccess. true is returned before any of this
	 * finishes.
	 */
	private static Boolean googleSignOutAndStartActivity(int mGoogleAccountRequestCode) {
        if (!GameHelper.isPlayStoreInstalled( Cocos2dxHelper.getActivity() )) {
            return false;
        }
		AlvabexPlugin.mGoogleAccountRequestCode = mGoogleAccountRequestCode;
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleApiClient.isConnected()) {
					Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
							new ResultCallback<Status>() {
								@Override
								public void onResult(@NonNull Status status) {
								    // The field is read when the sign-out result arrives, so the
								    // action stored at that moment is the one that runs.
								    actionSignout(AlvabexPlugin.mGoogleAccountRequestCode);
                                    AlvabexPlugin.mGoogleAccountRequestCode = RC_NONE;
								}
							});
				} else {
					mGoogleApiClient.connect();
				}
			}
		});
		return true;
	}


    /**
     * One slot serves Google bind, Facebook bind and Facebook switch. Registering a new handle
     * releases the older one, so only the latest request gets an answer.
     */
    private static void setbindCallback(int bindFunc) {
        if (mBindCallBack > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mBindCallBack);
        }
        mBindCallBack = bindFunc;
        Cocos2dxLuaJavaBridge.retainLuaFunction(mBindCallBack);
    }

    /**
     * While lastAccountAction is "facebookBind", the id goes only to the bind handle and no login
     * is reported. The field is not reset here, so it keeps routing Facebook results this way
     * until login or saveAccount changes it.
     */
    public static void handleFacebookLogin(String facebookId) {
        ACCOUNT_TOKEN_ID = GameHelper.getDeviceUUID(Cocos2dxHelper.getActivity());
        InstallationId = ParseInstallation.getCurrentInstallation().getInstallationId();

        if ("facebookBind".equals(lastAccountAction)) {
            facebookBindCallback(facebookId);
        } else {
            ACCOUNT_FACEBOOK_ID = facebookId;
            loginCallLua();
        }
    }

    /**
     * Sends the raw Facebook id to the bind handle once, then releases it. With no handle
     * registered, the id is dropped.
     */
    public static void facebookBindCallback(final String facebookId) {
        MainActivity.s_instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (mBindCallBack > 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mBindCallBack, facebookId);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mBindCallBack);
                    mBindCallBack = 0;
                }
            }
        });
    }

	/**
	 * Sends "googleId|email", for example "g1|mail", and then releases the handle, so a second
	 * result finds zero and does nothing.
	 */
	private static void bindCallBack() {
		MainActivity.s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (mBindCallBack > 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mBindCallBack, ACCOUNT_GOOGLE_ID + "|" + ACCOUNT_GOOGLE_EMAIL);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mBindCallBack);
					mBindCallBack = 0;
				}
			}
		});
	}

    /**
     * The handle is registered only after the flow has actually started.
     */
    public static void bindGoogle(int callback) {
        if (googleSignOutAndStartActivity(RC_BIND_IN)) {
            setbindCallback(callback);
        }
	}

    /**
     * Shows the wait dialog and marks the action as facebookBind, so handleFacebookLogin sends the
     * resulting id to this handle instead of reporting a login.
     */
    public static void bindFacebook(final int bindCallback) {
	    MainActivity.s_instance.runOnUiThread(new Runnable() {
	        public void run() {
                setWaitScreen(true);
                setbindCallback(bindCallback);
                lastAccountAction = "facebookBind";
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.s_instance, Arrays.asList("public_profile"));
            }
        });
	}

	private static void setRemoveBindCallBack(int callback) {
		if (removeBindCallback > 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(removeBindCallback);
		}
		removeBindCallback = callback;
		Cocos2dxLuaJavaBridge.retainLuaFunction(removeBindCallback);
	}

	/**
	 * Sends "success" once the revoke or sign-out call returns, whatever status it returned, then
	 * releases the handle.
	 */
	private static void removeBindCallBack() {
		if (removeBindCallback > 0) {
			MainActivity.s_instance.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(removeBindCallback, "success");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(removeBindCallback);
                    removeBindCallback = 0;
				}
			});
		}
	}

    /**
     * A second call is ignored while RC_REMOVE_IN is still pending. Only the handle argument is
     * used; the id arguments are not read.
     */
    public static void removeBindGoogle(final String uid, final String googleId, String facebookId, final int removeBindCallback) {
        if (mGoogleAccountRequestCode == RC_REMOVE_IN) {
            return;
        }
        if (googleSignOutAndStartActivity(RC_REMOVE_IN)) {
            setRemoveBindCallBack(removeBindCallback);
        }
	}

    /**
     * Logs out of Facebook and, only when the handle is positive, clears the Facebook id in memory
     * and in preferences. It then answers Lua with an empty string and releases the handle it
     * retained first.
     */
    public static void removeBindFacebook(final String uid, final String googleId, final String facebookId, final int removeBindCallback) {
        Cocos2dxLuaJavaBridge.retainLuaFunction(removeBindCallback);
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            public void run() {
                LoginManager.getInstance().logOut();
                if (removeBindCallback > 0) {
                    ACCOUNT_FACEBOOK_ID = "";
                    SharedPreferences.Editor editor = MainActivity.s_instance.getSharedPreferences("accountInfo", Context.MODE_PRIVATE).edit();
                    editor.remove("facebookId");
                    editor.commit();
                    MainActivity.s_instance.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(removeBindCallback, "");
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(removeBindCallback);
                        }
                    });
                }
            }
        });



	}


	private static void setSwitchGoogleCallBack(int switchFunc) {
		if (switchGoogleCallBack > 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(switchGoogleCallBack);
		}
		switchGoogleCallBack = switchFunc;
		Cocos2dxLuaJavaBridge.retainLuaFunction(switchGoogleCallBack);
	}

	/**
	 * Sends the new Google id to the switch handle once and then releases it.
	 */
	private static void switchGoogleCallback(final String id) {
		MainActivity.s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (switchGoogleCallBack > 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(switchGoogleCallBack, id);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(switchGoogleCallBack);
					switchGoogleCallBack = 0;
				}
			}
		});
	}

	/**
	 * The handle is registered only when the revoke-and-sign-in flow has actually started.
	 */
	public static void switchGoogleAccount(int callback) {
        if (googleSignOutAndStartActivity(RC_SWITCH_IN)) {
            setSwitchGoogleCallBack(callback);
        }
	}

	/**
	 * Reuses the bind slot and the facebookBind marker, so the switch result arrives as the raw
	 * Facebook id through facebookBindCallback.
	 */
	public static void switchFacebookAccount(final int switchFunc) {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            public void run() {
                setWaitScreen(true);
                setbindCallback(switchFunc);
                lastAccountAction = "facebookBind";
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.s_instance, Arrays.asList("public_profile"));
            }
        });
	}

	public static String getUid() {
		return  ACCOUNT_USER_ID;
	}

	public static void switchUser() {
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void logout() {
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void setUserInfo(String serverId, String serverName, String characterType, String characterName, String levelState) {
		Log.d(TAG, "setUserInfo serverId:" + serverId + ", serverName:" + serverName + ", serverType:" + characterType + ", userName:" + characterName + ", uid:" + levelState);

	}

	public static void getFriends(int callback) {
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Shown only when the Facebook SDK reports the dialog can be displayed. Its outcomes are only
	 * printed to standard output.
	 */
	public static void getInvitableFriends() {
        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameRequestDialog.canShow()) {
                    GameRequestContent content = new GameRequestContent.Builder()
                            .setTitle("Ace of Empires")
                            .setActionType(GameRequestContent.ActionType.SEND)
                            .setObjectId("YOUR_FACEBOOK_OBJECT_ID")
                            .setMessage("Hello, I found a good game, play with me!")
                            .build();
                    GameRequestDialog requestDialog = new GameRequestDialog(MainActivity.s_instance);
                    requestDialog.registerCallback(MainActivity.callbackManager,
                            new FacebookCallback<GameRequestDialog.Result>() {
                                public void onSuccess(GameRequestDialog.Result result) {
                                    System.out.print("result: "+result.getRequestId());
                                }

                                public void onCancel() {
                                    System.out.print("Request cancelled");
                                }

                                public void onError(FacebookException error) {
                                    System.out.print("Request onError");
                                }
                            });
                    requestDialog.show(content);
                }
            }
        });
	}

	/**
	 * Of the arguments, only message goes into the request, which is shown with the dialog kept in
	 * MainActivity.requestDialog. The others are only logged.
	 */
	public static void request(final int action, String uids, String url, final String message) {
		Log.d(TAG, "request actionType:" + action + ", objectId:" + uids + ", uids:" + url + ", message:" + message);
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameRequestContent content = new GameRequestContent.Builder()
						.setMessage(message)
						.build();
				MainActivity.requestDialog.show(content);
			}
		});
	}

	/**
	 * A null or empty link is replaced by the game's store page, so a share dialog is always shown
	 * with some URL.
	 */
	public static void share(String link) {
		String url = link;
		if ( (url == null) || "".equals(url) ) {
			url = "https://play.google.com/store/apps/details?id=com.alvabex.clashofrome";
		}
		final String fUrl = url;
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(fUrl))
						.build();
				new ShareDialog(MainActivity.s_instance).show(content);
			}
		});
	}

	/**
	 * Only the link is shared; the picture, title, message and object arguments are only logged.
	 * The registered callback ignores every outcome.
	 */
	public static void share(String link, String picUrl, String title, String message, String object) {
		Log.d(TAG, "share link:" + link + ", picture:" + picUrl + ", name:" + title + ", caption:" + message + ", description:" + object);
		String url = link;
		if ( (url == null) || "".equals(url) ) {
			url = "https://play.google.com/store/apps/details?id=com.alvabex.clashofrome";
		}
		final String fUrl = url;
		MainActivity.s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(fUrl))
						.build();
				ShareDialog shareDialog = new ShareDialog(MainActivity.s_instance);
				shareDialog.registerCallback(MainActivity.callbackManager, new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {

					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException error) {

					}
				});
				shareDialog.show(content);
			}
		});
	}


	/**
	 * Returns silently when subscriptions are unsupported or setup is not done, before the pay
	 * callback is registered, so Lua gets no reply. Unlike pay, it neither queries nor consumes
	 * first; the result arrives at mPurchaseFinishedListener.
	 */
	private static void subscribe(final String configSku, final String price, final String ext, String paymentType, int callback) {

        if (!mHelper.subscriptionsSupported()) {
            return;
        }

        if (mHelper.isSetupDone() == false) {
            return;
        }
        productPriceMap.put(configSku, price);
        GameEventPlugin.payInitRecord(configSku,price);


        setPayCallBack(callback);
        Log.d(TAG, "subscribe productId:" + configSku + ", price:" + price + ", ext:" + ext);

        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( !GameHelper.isPlayStoreInstalled( Cocos2dxHelper.getActivity() ) ){
                    Toast.makeText(MainActivity.s_instance, "Google player not Install!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mHelper.isSetupDone()) {
                    Toast.makeText(MainActivity.s_instance, "Google checkout setup failed!", Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d(TAG, "Launching subscribe flow for " + configSku);
                try {
                    mHelper.launchSubscriptionPurchaseFlow(MainActivity.s_instance, configSku, RC_REQUEST,
                            mPurchaseFinishedListener, developerPayload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG,  "Error onQueryInventoryFinished :" + e);
                }
            }
        });
    }



    /**
     * Replies "sku|1|purchaseTime" when the subscription is owned and "sku|0" when it is not, for
     * example "sub.vip|1|1500" or "sub.vip|0", then releases the handle. When the query fails or
     * throws, the failure is only recorded and the retained handle is never called.
     */
    public static void getSubStatus(String ext, final String configSku, final int callBack)  {
        if (!mHelper.subscriptionsSupported()) {
            return;
        }

        if (mHelper.isSetupDone() == false) {
            return;
        }

        Cocos2dxLuaJavaBridge.retainLuaFunction(callBack);

        MainActivity.s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( !GameHelper.isPlayStoreInstalled( Cocos2dxHelper.getActivity() ) ){
                    Toast.makeText(MainActivity.s_instance, "Google Play Service Required!", Toast.LENGTH_SHORT).show();
                    return;
                }
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add(configSku);
                try {
                    mHelper.queryInventoryAsync(false, additionalSkuList, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
                            if (mHelper == null) return;
                            if (result.isFailure()) {
                                parseUpPayLoad( configSku,"unknow",result.toString(),"subStatusQueryInventoryFailed" );
                                return;
                            } else {
                                MainActivity.s_instance.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (inv.hasPurchase(configSku)) {

                                            long purchaseTime = inv.getPurchase(configSku).getPurchaseTime();
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBack, configSku + "|1|" + purchaseTime);
                                        } else {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callBack, configSku + "|0");
                                        }
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callBack);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG,  "Error getSubStatus :" + e);
                }
            }
        });

    }


    public static void setPayWaitScreen(boolean isShow) {

	}
    /**
     * Maps each SKU to the last price string given to pay or subscribe; a later call for the same
     * SKU overwrites the value.
     */
    private static Map<String,String> productPriceMap = new HashMap<String,String>();
}
