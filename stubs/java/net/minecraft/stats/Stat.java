// Stand-in for the host's Stat, written from the project's calls.
package net.minecraft.stats;

/** One statistic a player's counter keeps. */
public record Stat<T>(T value) {
}
