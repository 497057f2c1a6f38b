// Stand-in for the host's InteractionResult, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** The outcome of using an item or clicking something. Only a success consumes the action. */
public sealed interface InteractionResult {
    Success SUCCESS = new Success(null);
    Success SUCCESS_SERVER = new Success(null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    /** The action happened; the stack in hand may have turned into another. */
    record Success(ItemStack transformed) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The action was refused. */
    record Fail() implements InteractionResult {
    }

    /** Nothing happened; the next handler may act. */
    record Pass() implements InteractionResult {
    }
}
