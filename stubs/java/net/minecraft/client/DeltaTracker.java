// Stand-in for the host's DeltaTracker, written from the project's calls.
package net.minecraft.client;

/** The frame's timing, handed to each GUI layer. */
public interface DeltaTracker {
}
