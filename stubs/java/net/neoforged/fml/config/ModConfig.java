// Stand-in for the host's ModConfig, written from the project's calls.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A config that a mod registered: its spec and the file it is kept in. SYNCED configs are kept per
 * world, and the server's values are sent to each client that joins.
 */
public final class ModConfig {
    /** Where a config's values come from. */
    public enum Type {
        /**
         * The host's types are COMMON, CLIENT, SERVER and STARTUP; this stub has only SYNCED.
         */
        SYNCED
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** For example b7_prologue-synced.toml. */
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
