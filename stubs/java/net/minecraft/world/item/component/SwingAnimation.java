// Stand-in for the host's SwingAnimation, written from the project's calls.
package net.minecraft.world.item.component;

/** How an arm swing looks. The stand-in draws nothing, so only its name is kept. */
public record SwingAnimation(String name) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("default");
}
