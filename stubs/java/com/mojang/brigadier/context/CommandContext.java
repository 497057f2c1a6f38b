// Stand-in for the host's Brigadier CommandContext, written from the project's calls.
package com.mojang.brigadier.context;

/** The command being run: who runs it. */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
