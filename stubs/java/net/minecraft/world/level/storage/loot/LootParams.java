// Stand-in for the host's LootParams, written from the project's calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.util.context.ContextMap;

/** What a loot roll is given: the level, the context values and the luck. */
public class LootParams {
    private final ServerLevel level;
    private final ContextMap params;
    private final float luck;

    private LootParams(ServerLevel level, ContextMap params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ContextMap contextMap() {
        return params;
    }

    float getLuck() {
        return luck;
    }

    public static class Builder {
        private final ServerLevel level;
        private final ContextMap.Builder params = new ContextMap.Builder();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.withParameter(key, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** The parameters, checked against {@code keys}: a missing required or a disallowed value is an error. */
        public LootParams create(ContextKeySet keys) {
            return new LootParams(level, params.create(keys), luck);
        }
    }
}
