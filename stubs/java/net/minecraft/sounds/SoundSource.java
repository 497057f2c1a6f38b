// Stand-in for the host's SoundSource, written from the project's calls.
package net.minecraft.sounds;

/** The volume channel a sound plays on. */
public enum SoundSource {
    /**
     * Minecraft also has MASTER, MUSIC, RECORDS, WEATHER, AMBIENT, VOICE.
     */
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    UI
}
