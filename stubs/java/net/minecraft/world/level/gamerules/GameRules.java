// Stand-in for the host's GameRules, written from the project's calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The server's game rules, each at its default until set. */
public final class GameRules {
    public static final GameRule<Boolean> ENTITY_DROPS = new GameRule<>("entity_drops", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }

    /** One rule and its default. */
    public record GameRule<T>(String name, T defaultValue) {
    }
}
