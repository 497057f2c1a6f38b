// Stand-in for the host's Brigadier CommandContext, written from the project's calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The command being run: who runs it, and the values typed for its arguments. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The value typed for the named argument. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A value of another type throws ClassCastException here, whereas Brigadier throws
        // IllegalArgumentException.
        return type.cast(value);
    }
}
