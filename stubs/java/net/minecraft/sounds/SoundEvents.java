// Stand-in for the host's SoundEvents, written from the project's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** The host's own sounds that the project plays. */
public final class SoundEvents {
    /**
     * None of these events is put in the sound registry, unlike Minecraft, which registers each.
     */
    public static final SoundEvent ANVIL_BREAK = of("block.anvil.break");
    public static final SoundEvent ANVIL_LAND = of("block.anvil.land");
    public static final SoundEvent ANVIL_USE = of("block.anvil.use");
    /**
     * Builds a new event each time it is asked for its value, where Minecraft's holder refers to
     * one registered entry.
     */
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = () -> of("item.armor.equip_leather");
    public static final SoundEvent BARREL_CLOSE = of("block.barrel.close");
    public static final SoundEvent BARREL_OPEN = of("block.barrel.open");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent BUCKET_EMPTY = of("item.bucket.empty");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = of("item.bundle.drop_contents");
    public static final SoundEvent CHAIN_BREAK = of("block.chain.break");
    public static final SoundEvent CHEST_CLOSE = of("block.chest.close");
    public static final SoundEvent CHEST_OPEN = of("block.chest.open");
    public static final SoundEvent CHEST_LOCKED = of("block.chest.locked");
    public static final SoundEvent IRON_DOOR_CLOSE = of("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = of("block.iron_door.open");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent PISTON_CONTRACT = of("block.piston.contract");
    public static final SoundEvent PISTON_EXTEND = of("block.piston.extend");
    public static final SoundEvent PLAYER_HURT = of("entity.player.hurt");
    public static final SoundEvent PLAYER_HURT_DROWN = of("entity.player.hurt_drown");
    public static final SoundEvent STONE_STEP = of("block.stone.step");
    public static final SoundEvent WARDEN_HEARTBEAT = of("entity.warden.heartbeat");
    public static final SoundEvent ZOMBIE_AMBIENT = of("entity.zombie.ambient");
    public static final SoundEvent ZOMBIE_ATTACK_IRON_DOOR = of("entity.zombie.attack_iron_door");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = of("entity.zombie.attack_wooden_door");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = of("entity.zombie.break_wooden_door");

    private SoundEvents() {
    }

    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
