// Stand-in for the host's EntityAttributeCreationEvent, written from the project's calls.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on the mod buses after registration: mods supply the attributes of their living entity types.
 * The loader then hands what was supplied to the entity types.
 */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // Only entries already given to this event are checked, unlike NeoForge, which also throws
        // for types the game already gives default attributes.
        if (attributes.putIfAbsent(entity, map) != null) {
            throw new IllegalStateException("attributes supplied twice for " + entity);
        }
    }

    /** What the mods supplied, in order. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
