package com.elmebex.astegiudiziarie;

/**
 * A class to hold all the resource IDs of the xml directory.
 */
public final class R$xml {
    private R$xml() {
    } // Constructor private

    public static final int network_security_config = 2132017152;
    public static final int standalone_badge_gravity_bottom_end = 2132017155;
    public static final int standalone_badge_gravity_bottom_start = 2132017156;
    public static final int standalone_badge_gravity_top_start = 2132017157;
    public static final int standalone_badge_offset = 2132017158;
    /**
     * Source order differs from ID order; only each value matters, and it must match the packaged
     * resource table.
     */
    public static final int provider_paths = 2132017153;
    public static final int standalone_badge = 2132017154;

}
