// Stand-in for the host's ContainerInput, written from the project's calls.
package net.minecraft.world.inventory;

/** What a click on a menu does: pick up or place, move to the other part, swap with a hotbar key, and so on. */
public enum ContainerInput {
    /** Left (button 0) or right (button 1) click: take, place or exchange with the carried stack. */
    PICKUP,
    /** Shift-click: the menu moves the slot's stack to its other part. */
    QUICK_MOVE,
    /** A number key (button 0-8, the hotbar slot) or the off-hand key (button 40) over a slot: exchange. */
    SWAP,
    /** Middle click in creative: a full stack of the slot's item on the cursor. */
    CLONE,
    /** The drop key over a slot: one item (button 0) or the whole stack (button 1) is thrown. */
    THROW,
    /** A drag over several slots, sent as start, each slot, and end (see {@link AbstractContainerMenu}). */
    QUICK_CRAFT,
    /** Double click: the carried stack gathers items of its kind from the menu. */
    PICKUP_ALL
}
