/*
 * Builds a written book item for a given id, with one translatable page key per page and a
 * translatable title, and stamps it with a boolean marker in its custom data. Only the page count
 * depends on the id; every other property is built the same way for every book.
 */
package com.ixnovik.prologue.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Written books with translated pages, each one stamped with a marker in its custom data.
 */
final class PrologueBooks {
    /** Custom data key set on every prologue book. */
    static final String SENSE_MARKER = "dtc_survival_sense";

    private PrologueBooks() {
    }

    static ItemStack book(String id) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        // Only two ids have a fixed page count; any other id gets two pages, so a new id with a
        // different length needs its own case here.
        int pages = switch (id) {
            case "police_note" -> 1;
            case "lab_journal" -> 3;
            default -> 2;
        };
        List<Filterable<Component>> content = new ArrayList<>();
        // For "lab_journal" this adds keys ending ".page1", ".page2" and ".page3", in that order.
        for (int page = 1; page <= pages; page++) {
            content.add(Filterable.passThrough(Component.translatable("b7_prologue.book." + id + ".page" + page)));
        }
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough(id), "", 0, content, true));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("b7_prologue.book." + id + ".title"));
        CompoundTag stamp = new CompoundTag();
        // Other code can find these books by this key, so changing the constant changes which
        // stacks count as prologue books.
        stamp.putBoolean(SENSE_MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(stamp));
        return stack;
    }
}
