/*
 * Defines a one-option server config spec whose flag turns the prologue on or off for new
 * single-player worlds, defaulting to on.
 */
package com.ixnovik.prologue.game;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PrologueConfig {
    public static final ModConfigSpec SPEC;

    /** Whether new single-player worlds start with the prologue (the first player only). */
    public static final ModConfigSpec.BooleanValue ENABLED;

    static {
        // The spec must be built after every option is defined, so new options belong before the
        // build call.
        final var builder = new ModConfigSpec.Builder();

        ENABLED = builder
                .comment("Start every new single-player world with the prologue (the first player only).",
                        "Set to false to skip it in new worlds; /dtcprologue skip ends it for yourself at any time.")
                .define("enabled", true);

        SPEC = builder.build();
    }

    private PrologueConfig() {
    }
}
