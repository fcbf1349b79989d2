package com.alvabex.clashofrome;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Starts the app as Android would and plays the Lua side for one guest login:
 * mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        startActivity();
        lua(() -> AlvabexPlugin.thirdpartLogin("guest", luaFunction()));
        System.out.println("Lua received: " + nextLua());
        for (JSONObject installation : stored("_Installation", 1)) {
            System.out.println("Server stored _Installation: " + installation.toString(2));
        }
    }
}
