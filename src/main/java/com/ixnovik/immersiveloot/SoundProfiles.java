/*
 * Maps a compartment's sound profile name to how long its client-side movement lasts, in
 * milliseconds, for an opening or a closing. Drawer names, lid-like names and everything else each
 * get one fixed length, and a closing subtracts one fixed step from it. The class holds no state
 * and cannot be instantiated.
 */
package com.ixnovik.immersiveloot;

/**
 * How long the movement of a compartment takes on the client, by the compartment's sound profile: the opening
 * and closing sounds of a profile are made for a movement of this length.
 *
 * <p>An opening lasts as long as the server's pre-open delay for that kind of movement (PreOpen's default tick
 * counts at 50 ms per tick), so the piece stands fully open when the window appears: drawers 6 ticks = 300 ms,
 * hinged doors 7 ticks = 350 ms, lids 8 ticks = 400 ms. A closing is 50 ms shorter, since nothing waits for it
 * but the gate that holds a reopening until the closed pose was seen.</p>
 */
public final class SoundProfiles {
    /** Drawers slide out: 6 ticks × 50 ms. */
    static final long DRAWER_MS = 300L;
    /** Hinged doors swing open: 7 ticks × 50 ms; also the length for every other movement. */
    static final long HINGE_MS = 350L;
    /** Lids lift: 8 ticks × 50 ms. */
    static final long LID_MS = 400L;
    /** How much sooner a closing ends than an opening: a 350 ms door closes in 300 ms. */
    static final long CLOSE_SHORTER_MS = 50L;

    private SoundProfiles() {
    }

    /**
     * The movement length in milliseconds for a sound profile, opening or closing. Example: "metal_lid" opens in
     * 400 ms and closes in 350 ms. Profiles without a movement of their own ("fabric", "rummage") and unknown
     * names get the hinge length, as PreOpen gives unknown mechanisms the hinge delay.
     */
    public static long duration(String soundProfile, boolean open) {
        // A null profile is replaced before the switch, because a String switch on null throws
        // NullPointerException; it then takes the hinge length.
        long opening = switch (soundProfile == null ? "" : soundProfile) {
            case "wooden_drawer", "metal_drawer" -> DRAWER_MS;
            case "lid", "metal_lid", "cardboard", "suitcase" -> LID_MS;
            default -> HINGE_MS;
        };
        // Example: "wooden_drawer" closing gives 300 - 50 = 250 ms, and an unknown name closing
        // gives 350 - 50 = 300 ms.
        return open ? opening : opening - CLOSE_SHORTER_MS;
    }
}
