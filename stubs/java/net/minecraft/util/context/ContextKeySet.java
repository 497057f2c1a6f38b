// Stand-in for the host's ContextKeySet, written from the project's calls.
package net.minecraft.util.context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The keys a context must hold (required) and the keys it may hold (allowed, the required ones included). */
public final class ContextKeySet {
    private final Set<ContextKey<?>> required;
    private final Set<ContextKey<?>> allowed;

    private ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
        this.required = Collections.unmodifiableSet(required);
        this.allowed = Collections.unmodifiableSet(allowed);
    }

    public Set<ContextKey<?>> required() {
        return required;
    }

    public Set<ContextKey<?>> allowed() {
        return allowed;
    }

    public static final class Builder {
        private final Set<ContextKey<?>> required = new LinkedHashSet<>();
        private final Set<ContextKey<?>> allowed = new LinkedHashSet<>();

        /**
         * Naming a key both required and optional is accepted here and leaves it required, while
         * Minecraft's builder throws IllegalArgumentException.
         */
        public Builder required(ContextKey<?> key) {
            required.add(key);
            allowed.add(key);
            return this;
        }

        public Builder optional(ContextKey<?> key) {
            allowed.add(key);
            return this;
        }

        public ContextKeySet build() {
            return new ContextKeySet(new LinkedHashSet<>(required), new LinkedHashSet<>(allowed));
        }
    }
}
