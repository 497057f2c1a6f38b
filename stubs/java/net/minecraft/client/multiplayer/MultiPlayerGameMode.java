// Stand-in for the host's MultiPlayerGameMode, written from the project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** The local player's clicks: each is first tried on the client, then sent to the server to happen for real. */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = player.getItemInHand(hand).isEmpty()
                ? InteractionResult.PASS
                : player.getItemInHand(hand).useOn(new UseOnContext(player, hand, hit));
        connection.send(server -> server.handleUseItemOn(hand, hit));
        return result;
    }

    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        InteractionResult result = player.getItemInHand(hand).use(player.level(), player, hand);
        connection.send(server -> server.handleUseItem(hand));
        return result;
    }

    /** Clicks an entity at the hit point; the server hears the point relative to the entity. */
    public InteractionResult interact(LocalPlayer player, EntityHitResult hit, InteractionHand hand) {
        Entity target = hit.getEntity();
        Vec3 location = hit.getLocation().subtract(target.position());
        InteractionResult result = player.interactOn(target, hand, location);
        int id = target.getId();
        connection.send(server -> server.handleInteract(id, hand, location));
        return result;
    }

    public void attack(LocalPlayer player, Entity target) {
        int id = target.getId();
        connection.send(server -> server.handleAttack(id));
    }

    /** Breaks the block the player has dug through; the server decides. */
    public void destroyBlock(BlockPos pos) {
        connection.send(server -> server.handleDestroyBlock(pos));
    }

    public void closeContainer(int containerId) {
        connection.send(server -> server.handleContainerClose(containerId));
    }
}
