// Stand-in for the host's DefaultAttributes, written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/** The attributes of each living entity type: the host's own, and those the mods supply at start. */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Only three types are filled in here; the host registers attributes for every living
        // entity type.
        put(EntityType.PLAYER, Player.createAttributes().build());
        put(EntityTypes.ZOMBIE, Zombie.createAttributes().build());
        put(EntityTypes.MANNEQUIN, LivingEntity.createLivingAttributes().build());
    }

    private DefaultAttributes() {
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("no attributes for " + type);
        return supplier;
    }
}
