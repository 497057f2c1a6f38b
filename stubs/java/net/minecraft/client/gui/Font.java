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

    private static int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
