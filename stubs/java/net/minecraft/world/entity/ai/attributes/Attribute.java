// Stand-in for the host's Attribute, written from the project's calls.
package net.minecraft.world.entity.ai.attributes;

/** A number an entity has, such as its speed, with the value it starts from. */
public class Attribute {
    private final double defaultValue;

    /**
     * There are no bounds here; the host's ranged attributes clamp, for example max health to
     * between 1 and 1024.
     */
    public Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
