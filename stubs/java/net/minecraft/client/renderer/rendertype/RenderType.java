// Stand-in for the host's RenderType, written from the project's calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a shader setup and its texture. */
public record RenderType(String name, Identifier texture) {
}
