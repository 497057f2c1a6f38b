// Stand-in for the host's StateDefinition, written from the project's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Every state of a block: one for each combination of its properties' values. */
public final class StateDefinition<O, S> {
    private final List<BlockState> states;
    private final List<Property<?>> properties;

    private StateDefinition(List<BlockState> states, List<Property<?>> properties) {
        this.states = states;
        this.properties = properties;
    }

    /** The block's property with the name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) if (property.getName().equals(name)) return property;
        return null;
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public BlockState any() {
        return states.getFirst();
    }

    /** Collects the properties a block declares. */
    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            // The game's builder rejects a property whose name is taken, is not lower-case
            // letters, digits and underscores, or has fewer than two values; this stub adds any
            // property unchecked.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() {
            List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (Property<?> property : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combination : combinations) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            Map<Map<Property<?>, Comparable<?>>, BlockState> all = new LinkedHashMap<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                all.put(combination, new BlockState(owner, combination));
            }
            all.values().forEach(state -> state.bind(all));
            return new StateDefinition<>(List.copyOf(all.values()), List.copyOf(properties));
        }
    }
}
