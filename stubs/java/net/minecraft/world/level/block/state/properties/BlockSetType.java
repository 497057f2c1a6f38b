// Stand-in for the host's BlockSetType, written from the project's calls.
package net.minecraft.world.level.block.state.properties;

/** The material set of a door: wooden ones open by hand, iron ones do not. */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType IRON = new BlockSetType("iron", false);
}
