// Stand-in for the host's Prediction, written from the project's calls.
package net.minecraft.util;

/** Whether a change made on the server was also predicted by the client. */
public enum Prediction {
    SERVER_ONLY
}
