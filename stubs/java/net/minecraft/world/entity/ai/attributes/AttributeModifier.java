// Stand-in for the host's AttributeModifier, written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A change to an attribute's value, known by its id. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** How the amount changes the value: added, added as a share of the base, or multiplying the total. */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
