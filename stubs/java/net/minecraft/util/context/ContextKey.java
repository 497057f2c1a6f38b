// Stand-in for the host's ContextKey, written from the project's calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** Names a value of a given type stored in a context. Keys compare by identity. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
