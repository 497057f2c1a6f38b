// Stand-in for the host's InteractionResult, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** The outcome of using an item or clicking something. */
public sealed interface InteractionResult {
    Success SUCCESS = new Success(null);
    /**
     * This equals SUCCESS in this stub, since both are records holding null; the host's two differ
     * in which side swings the arm.
     */
    Success SUCCESS_SERVER = new Success(null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    /** The action happened; the stack in hand may have turned into another. */
    record Success(ItemStack transformed) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(stack);
        }
    }

    /** The action was refused. */
    record Fail() implements InteractionResult {
    }

    /** Nothing happened; the next handler may act. */
    record Pass() implements InteractionResult {
    }
}
