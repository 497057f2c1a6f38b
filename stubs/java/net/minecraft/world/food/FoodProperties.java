// Stand-in for the host's FoodProperties, written from the project's calls.
package net.minecraft.world.food;

/** What eating an item gives: hunger points and saturation. */
public record FoodProperties(int nutrition, float saturation) {
}
