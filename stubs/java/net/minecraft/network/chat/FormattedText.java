// Stand-in for the host's FormattedText, written from the project's calls.
package net.minecraft.network.chat;

/** Text that can be measured and drawn. */
public interface FormattedText {
    String getString();
}
