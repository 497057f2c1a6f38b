// Stand-in for the host's Toast, written from the project's calls.
package net.minecraft.client.gui.components.toasts;

/** A small notice that slides in at the top right for a while. */
public interface Toast {
}
