package com.parse;

/** Lets each Robolectric test start Parse afresh (Parse.destroy is package-private). */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void reset() {
        Parse.destroy();
    }
}
