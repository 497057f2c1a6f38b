// Stand-in for the host's GameEvent, written from the project's calls.
package net.minecraft.world.level.gameevent;

/** Something that happened in the world that listeners such as sculk could hear; the stand-in has no listeners. */
public record GameEvent(String name) {
    public static final GameEvent ENTITY_PLACE = new GameEvent("entity_place");
}
