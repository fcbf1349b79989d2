// Stand-in for the Cocos2d-x engine's Activity (the engine is an outside program, not rebuilt here).
// It only records itself as the running engine activity and runs GL-thread tasks in order on one thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.activity = this;
    }

    public void runOnGLThread(final Runnable runnable) {
        glThread.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Log.e("Cocos2dxActivity", "GL task failed", e);
            }
        });
    }
}
