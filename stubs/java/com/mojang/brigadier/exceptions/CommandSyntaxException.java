// Stand-in for the host's Brigadier CommandSyntaxException, written from the project's calls.
package com.mojang.brigadier.exceptions;

/** A command line that cannot be run, or a command that refused its source; the message says why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
