// Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt here).
// Login, share and game request screens are started for result under their own request codes; the
// Activity hands each result here, and the callback registered for that code gets the outcome:
// a canceled screen cancels, an OK screen without its answer is an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<Object>> callbacks = new HashMap<>();
    private final Map<Integer, Function<Intent, ?>> answers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, Function<Intent, T> answer) {
        callbacks.put(requestCode, (FacebookCallback<Object>) callback);
        answers.put(requestCode, answer);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Object> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return true;
        }
        Object result = data == null ? null : answers.get(requestCode).apply(data);
        if (result == null) {
            callback.onError(new FacebookException("The screen gave no answer"));
        } else {
            callback.onSuccess(result);
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
