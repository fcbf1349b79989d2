// Stand-in for the Facebook SDK's game request dialog (a sign-in service, not rebuilt here): it starts
// the request screen for result with the content; the screen answers with the request id under
// EXTRA_REQUEST_ID. canShow answers as a device with Facebook does.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 64208;
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final String EXTRA_REQUEST_ID = "requestId";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback,
                data -> data.hasExtra(EXTRA_REQUEST_ID) ? new Result(data.getStringExtra(EXTRA_REQUEST_ID)) : null);
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST)
                .putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage())
                .putExtra("objectId", content.getObjectId());
        if (content.getActionType() != null) {
            intent.putExtra("actionType", content.getActionType().name());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;

        public Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
