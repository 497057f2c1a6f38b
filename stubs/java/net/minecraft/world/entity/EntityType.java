// Stand-in for the host's EntityType, written from the project's calls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/** A kind of entity: how to make one and its size. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /** Players are never made from their type: they join through the server's player list. */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.ENTITY_TYPE.register(key.location(), builder.build(key));
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public T create(Level level, EntitySpawnReason reason) {
        return create(level);
    }

    /** Makes an entity, with its passengers, from saved data that names its type under "id"; null for an unknown type. */
    public static Entity loadEntityRecursive(CompoundTag data, Level level, EntitySpawnRequest request, EntityProcessor processor) {
        Entity entity = create(new ValueInput(data), level).map(processor::process).orElse(null);
        if (entity == null) return null;
        for (Tag passenger : data.getListOrEmpty("Passengers")) {
            Entity rider = loadEntityRecursive((CompoundTag) passenger, level, request, processor);
            if (rider != null) rider.startRiding(entity);
        }
        return entity;
    }

    /** Makes an entity from saved data that names its type under "id". */
    public static Optional<Entity> create(ValueInput input, Level level) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(input.tag().getStringOr("id", "")))
                .map(type -> type.create(level))
                .map(entity -> {
                    entity.load(input);
                    return entity;
                });
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Collects the settings of an entity type. */
    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            // The category is dropped here, while the host's builder keeps it for the type's
            // getCategory.
            return new Builder<>(factory);
        }

        public Builder<T> noLootTable() {
            // Changes nothing here, while the host's builder leaves the type with no loot table.
            return this;
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** Every client tracks every entity of its level in the stand-in, whatever the range. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory,
                    new EntityDimensions(width, height, eyeHeight != null ? eyeHeight : height * 0.85F));
        }
    }
}
