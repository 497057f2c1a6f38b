// Stand-in for the host's TicketType, written from the project's calls.
package net.minecraft.server.level;

/** Why chunks are kept loaded. */
public record TicketType(String name) {
    public static final TicketType PORTAL = new TicketType("portal");
}
