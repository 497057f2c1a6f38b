// Stand-in for the host's Font, written from the project's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/** The GUI font, measured without glyphs: every character is {@link #CHAR_WIDTH} GUI units wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /**
     * The longest start of the text that fits the width. Example: 188 GUI units hold 31 characters of 6 units
     * (186 units), so a 40-character title is cut to its first 31.
     */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fitting = Math.max(0, maxWidth) / CHAR_WIDTH;
        if (text.codePointCount(0, text.length()) <= fitting) return text;
        return text.substring(0, text.offsetByCodePoints(0, fitting));
    }
}
