package com.ixnovik.immersiveloot.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.immersiveloot.LootKeyInteractionService;
import com.ixnovik.prologue.PrologueTesting;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/** The client joins at start: the loot key on a drawer opens the furniture screen, which shows once its drawer is drawn open. */
class FurnitureScreenTest {
    @Test
    void theLootKeyOpensTheFurnitureScreenOnceTheMeshShowsTheOpenDrawer() {
        PrologueTesting game = new PrologueTesting(false);
        Minecraft client = game.host.client();
        ServerLevel level = game.host.server().overworld();
        BlockPos drawer = BlockPos.containing(game.player().position()).offset(0, 0, 2);
        level.setBlock(drawer, BuiltInRegistries.BLOCK.getOptional(Identifier.parse("doomsday_decoration:woodendrawer"))
                .orElseThrow().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        game.local().setYRot(0);
        game.local().setXRot(30);
        game.host.tick(5);

        // The loot key of another mod, pressed while the player looks at the top drawer.
        assertTrue(LootKeyInteractionService.tryOpen(game.player()));
        for (int i = 0; i < 100 && !(client.gui.screen() instanceof FurnitureScreen screen && screen.isInteriorReady()); i++) {
            game.host.tick();
        }
        FurnitureScreen screen = assertInstanceOf(FurnitureScreen.class, client.gui.screen());
        assertEquals("woodendrawer", screen.getMenu().profileId());
        assertTrue(screen.isInteriorReady(), "the open drawer was meshed and published");
    }
}
