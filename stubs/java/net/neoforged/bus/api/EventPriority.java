// Stand-in for the host's EventPriority, written from the project's calls.
package net.neoforged.bus.api;

/** When a listener runs: all HIGHEST listeners first, then HIGH, and so on; in adding order within one priority. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
