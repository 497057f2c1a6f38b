// Stand-in for the host's ContextMap, written from the project's calls.
package net.minecraft.util.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Values by context key, checked against a key set when created. */
public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** The value under {@code key}, or null when the map has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) values.get(key);
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        /** The map; a key the set does not allow, or a required key left out, is an error. */
        public ContextMap create(ContextKeySet keys) {
            List<ContextKey<?>> notAllowed = new ArrayList<>();
            for (ContextKey<?> key : values.keySet()) if (!keys.allowed().contains(key)) notAllowed.add(key);
            if (!notAllowed.isEmpty()) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + notAllowed);
            List<ContextKey<?>> missing = new ArrayList<>();
            for (ContextKey<?> key : keys.required()) if (!values.containsKey(key)) missing.add(key);
            if (!missing.isEmpty()) throw new IllegalArgumentException("Missing required parameters: " + missing);
            return new ContextMap(new HashMap<>(values));
        }
    }
}
