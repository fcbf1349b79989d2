package com.parse;

/** Robolectric makes a new Application per test: Parse must be set back before the next one starts. */
public final class ParseTestReset {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
