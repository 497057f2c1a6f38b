// Stand-in for the host's Brigadier ArgumentType, written from the project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What one typed word of a command means. */
public interface ArgumentType<T> {
    /** The value of the word, or a syntax error when the word is not one. */
    T parse(String word) throws CommandSyntaxException;
}
