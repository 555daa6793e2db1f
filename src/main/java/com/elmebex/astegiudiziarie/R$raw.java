/*
 * Supplies one int constant per sound for code that needs a raw resource ID; the class carries no
 * state or behavior beyond these fixed values.
 */
package com.elmebex.astegiudiziarie;

/**
 * A class to hold all the resource IDs of the raw (sounds) directory.
 **/
public final class R$raw {
    /**
     * Blocks instantiation, so the class serves only as a namespace for its static constants.
     */
    private R$raw() {
    } // Constructor private

    /**
     * Each constant is a compile-time static final int, so callers get the value inlined when they
     * compile.
     */
    public static final int bike_horn = 2131755008;
    public static final int blop = 2131755009;
    public static final int booh = 2131755010;
    public static final int buzz = 2131755011;
    public static final int correct = 2131755012;
    public static final int end_game = 2131755013;
    public static final int goal = 2131755014;
    public static final int parking = 2131755015;
    public static final int places_keep = 2131755016;
    public static final int result = 2131755017;
    public static final int spark = 2131755018;
    public static final int tada = 2131755019;
    public static final int wrong = 2131755020;
}
