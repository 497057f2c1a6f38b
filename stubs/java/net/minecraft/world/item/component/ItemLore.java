// Stand-in for the host's ItemLore, written from the project's calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Extra tooltip lines of a stack. */
public record ItemLore(List<Component> lines) {
}
