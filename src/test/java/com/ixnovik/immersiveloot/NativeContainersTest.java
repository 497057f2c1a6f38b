package com.ixnovik.immersiveloot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen;
import com.ixnovik.prologue.PrologueTesting;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/**
 * L14: the loot key on a natural b7_decor crate and on a natural b7_furniture kitchen drawer opens each one's own
 * one-row chest menu over its own nine slots; the loot is generated into that storage, the client shows the menu
 * in the native furniture screen (after the server's slot context), and what the player takes leaves the
 * provider's storage.
 */
class NativeContainersTest {
    @Test
    void cratesAndDrawersOpenTheirOwnMenusWithLootInside() {
        PrologueTesting game = new PrologueTesting(false);
        ServerLevel level = game.host.server().overworld();
        BlockPos feet = BlockPos.containing(game.player().position());
        BlockPos crate = place(level, "b7_decor:acrate", feet.offset(0, 0, 2));
        BlockPos drawer = place(level, "b7_furniture:kitchen_drawer", feet.offset(0, 0, -2));

        assertEquals(List.of("1 minecraft:shears"), lootOpened(game, level, crate, 0));
        assertEquals(1, count(game, Items.SHEARS));
        List<String> drawn = lootOpened(game, level, drawer, 180);
        assertEquals(2, count(game, Items.BOOK) + count(game, Items.PAPER),
                "two rolls of the residential table: " + drawn);
        assertEquals(1L, NativeLootSavedData.get(level).find(crate).lootRespawn().generation());
        assertEquals(1L, NativeLootSavedData.get(level).find(drawer).lootRespawn().generation());
    }

    /** Opens the furniture by the loot key, checks the native menu and screen, takes all; returns what was in it. */
    private static List<String> lootOpened(PrologueTesting game, ServerLevel level, BlockPos pos, float yaw) {
        AbstractContainerMenu shown = LootRespawnTest.open(game, yaw);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, game.player().containerMenu);
        assertSame(MenuType.GENERIC_9x1, menu.getType());
        Container storage = (Container) level.getBlockEntity(pos);
        assertSame(storage, menu.getContainer(), "the provider's own menu over its own storage");
        for (int i = 0; i < 10 && !(game.host.client().gui.screen() instanceof NativeFurnitureScreen); i++) game.host.tick();
        NativeFurnitureScreen screen = assertInstanceOf(NativeFurnitureScreen.class, game.host.client().gui.screen());
        assertSame(game.local().containerMenu, screen.getMenu());
        List<String> contents = LootRespawnTest.contents(shown);
        assertTrue(!contents.isEmpty() && !storage.isEmpty(), "loot was generated into the storage");
        LootRespawnTest.takeAll(game, shown);
        assertTrue(storage.isEmpty(), "what the player took left the provider's storage");
        LootRespawnTest.close(game);
        return contents;
    }

    private static int count(PrologueTesting game, Item item) {
        int count = 0;
        for (int i = 0; i < game.player().getInventory().getContainerSize(); i++) {
            ItemStack stack = game.player().getInventory().getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    private static BlockPos place(ServerLevel level, String block, BlockPos pos) {
        level.setBlock(pos, BuiltInRegistries.BLOCK.getOptional(Identifier.parse(block)).orElseThrow().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        return pos;
    }
}
