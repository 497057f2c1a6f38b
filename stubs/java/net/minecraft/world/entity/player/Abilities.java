// Stand-in for the host's Abilities, written from the project's calls.
package net.minecraft.world.entity.player;

/** What a player's game mode allows. */
public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
