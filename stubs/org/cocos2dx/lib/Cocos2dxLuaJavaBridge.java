// Stand-in for the Cocos2d-x Lua bridge: it holds the Lua functions that the Lua side registered under
// handles, calls them with a string, counts retains and drops a function at its last release.
package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
    /** A function on the Lua side, as the bridge calls it. */
    public interface LuaFunction {
        void call(String value);
    }

    private static final Map<Integer, LuaFunction> functions = new HashMap<>();
    private static final Map<Integer, Integer> references = new HashMap<>();
    private static int lastHandle = 0;

    /**
     * The Lua side's registration of a function each time it passes it to Java: a new function gets
     * a handle with one reference, a function passed again gets one more reference to its handle.
     */
    public static synchronized int registerLuaFunction(LuaFunction function) {
        for (Map.Entry<Integer, LuaFunction> entry : functions.entrySet()) {
            if (entry.getValue() == function) {
                retainLuaFunction(entry.getKey());
                return entry.getKey();
            }
        }
        functions.put(++lastHandle, function);
        references.put(lastHandle, 1);
        return lastHandle;
    }

    /** Calls the function; answers -1 when no function is registered under the handle. */
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        LuaFunction function;
        synchronized (Cocos2dxLuaJavaBridge.class) {
            function = functions.get(luaFunctionId);
        }
        if (function == null) {
            return -1;
        }
        function.call(value);
        return 0;
    }

    public static synchronized int retainLuaFunction(int luaFunctionId) {
        Integer count = references.get(luaFunctionId);
        if (count == null) {
            return 0;
        }
        references.put(luaFunctionId, count + 1);
        return count + 1;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        Integer count = references.get(luaFunctionId);
        if (count == null) {
            return 0;
        }
        if (count <= 1) {
            references.remove(luaFunctionId);
            functions.remove(luaFunctionId);
            return 0;
        }
        references.put(luaFunctionId, count - 1);
        return count - 1;
    }
}
