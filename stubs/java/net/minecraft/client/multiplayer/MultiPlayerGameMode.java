// Stand-in for the host's MultiPlayerGameMode, written from the project's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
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

    /**
     * Only the held item's useOn is tried on the client here; Minecraft first offers the click to
     * the block that was hit and uses the item only when the block does not act.
     */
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

    /**
     * Only the server hears the attack in this stub; Minecraft also makes the player attack the
     * target on the client, unless in spectator mode, and resets the attack strength.
     */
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

    /**
     * Clicks a slot of the player's open menu ({@link AbstractContainerMenu#SLOT_CLICKED_OUTSIDE} outside the
     * panel): the click happens on the client's menu at once, then the server hears it with the slots and the
     * cursor the client now shows, runs it on its own menu and sends back whatever came out differently.
     */
    public void handleContainerInput(int containerId, int slotIndex, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        List<ItemStack> before = new ArrayList<>(menu.slots.size());
        for (Slot slot : menu.slots) before.add(slot.getItem().copy());
        menu.clicked(slotIndex, button, input, player);
        Map<Integer, ItemStack> changed = new HashMap<>();
        for (int index = 0; index < before.size() && index < menu.slots.size(); index++) {
            ItemStack now = menu.slots.get(index).getItem();
            if (!ItemStack.matches(before.get(index), now)) changed.put(index, now.copy());
        }
        ItemStack carried = menu.getCarried().copy();
        connection.send(server -> server.handleContainerClick(containerId, slotIndex, button, input, changed, carried));
    }

    /** Presses a button of the open menu's screen; the server's menu decides what it does. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }
}
