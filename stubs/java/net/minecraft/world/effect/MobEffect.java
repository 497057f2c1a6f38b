// Stand-in for the host's MobEffect, written from the project's calls.
package net.minecraft.world.effect;

/** A kind of status effect. The stand-in keeps effects on entities and counts them down; they change nothing else. */
public class MobEffect {
}
