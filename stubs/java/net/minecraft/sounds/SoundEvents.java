// Stand-in for the host's SoundEvents, written from the project's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** The host's own sounds that the project plays. */
public final class SoundEvents {
    public static final SoundEvent ANVIL_LAND = of("block.anvil.land");
    public static final SoundEvent ANVIL_USE = of("block.anvil.use");
    public static final SoundEvent BUCKET_EMPTY = of("item.bucket.empty");
    public static final SoundEvent IRON_DOOR_CLOSE = of("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = of("block.iron_door.open");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = of("entity.zombie.break_wooden_door");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
