package com.alvabex.clashofrome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.parse.ParseTestReset;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import parseserver.ParseServerStandIn;

/** The host's part: the Parse server stand-in, the app as Android starts it, and the Lua side. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String GOOGLE_PLAY_SERVICES = "com.google.android.gms";
    protected static ParseServerStandIn server;
    protected final BlockingQueue<String> luaReceived = new LinkedBlockingQueue<>();
    /** Lua runs on the engine's GL thread only; a call from another thread is marked. */
    private final Cocos2dxLuaJavaBridge.LuaFunction luaSide = value -> luaReceived.add(
            Thread.currentThread().getName().equals("GLThread") ? value : "off the GL thread: " + value);
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ParseServerStandIn();
        System.setProperty("parse.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Robolectric gives each test a new Application but keeps static fields: start as a new process. */
    @Before
    public void newProcess() throws Exception {
        for (Field field : AlvabexPlugin.class.getDeclaredFields()) {
            if (field.getName().startsWith("ACCOUNT_") || field.getName().equals("lastAccountAction")) {
                field.setAccessible(true);
                field.set(null, "");
            }
        }
    }

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The Play Store, with Google Play services beside it as on a device with Google Play. */
    protected void installPlayStore() {
        for (String name : new String[] {GameHelper.GOOGLE_PLAY_PACKAGE_NAME, GOOGLE_PLAY_SERVICES}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(installed);
        }
    }

    protected MainActivity startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The handle of the Lua function that keeps what it receives, as the game's scripts pass it. */
    protected int luaFunction() {
        return Cocos2dxLuaJavaBridge.registerLuaFunction(luaSide);
    }

    /** Runs a Lua-side call on the GL thread, as the engine does, and lets the main thread run. */
    protected void lua(Runnable call) throws Exception {
        FutureTask<Void> task = new FutureTask<>(call, null);
        activity.runOnGLThread(task);
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next message that reaches the Lua side, or null after ten seconds. */
    protected String nextLua() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            String message = luaReceived.poll(50, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Waits until the server stand-in holds at least count objects of the class. */
    protected static List<JSONObject> stored(String className, int count) throws Exception {
        List<JSONObject> objects = server.objects(className);
        for (int i = 0; i < 200 && objects.size() < count; i++) {
            idle();
            Thread.sleep(50);
            objects = server.objects(className);
        }
        return objects;
    }

    /** The screen that the app started for result last, answered by the user. */
    protected ShadowActivity.IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    protected void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
    }
}
