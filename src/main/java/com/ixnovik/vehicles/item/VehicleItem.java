/*
 * Turns a vehicle item into a placed vehicle entity and describes the stack in its tooltip. useOn
 * builds the entity for the item's kind, places it at the click point facing the player, loads the
 * stack's saved state into it, and spawns it on the server only when its box is free of collisions
 * and something solid lies beneath it. The tooltip reads the same custom-data tag, showing fuel
 * for motorized kinds and health as a percentage of the kind's maximum.
 */
package com.ixnovik.vehicles.item;

import com.ixnovik.vehicles.DtcVehicles;
import com.ixnovik.vehicles.fuel.VehicleFuelPolicy;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class VehicleItem extends Item {
    /**
     * Fixed for each item instance; it selects the entity type, the spec and the translation keys
     * used below.
     */
    private final VehicleKind kind;

    public VehicleItem(VehicleKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public VehicleKind kind() {
        return kind;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Vec3 click = context.getClickLocation();
        Player player = context.getPlayer();
        // When there is no player, the yaw comes from the context's horizontal direction instead.
        float yaw = player == null
                ? context.getHorizontalDirection().toYRot()
                : player.getYRot();
        DtcVehicle vehicle = new DtcVehicle(DtcVehicles.entityType(kind), level, kind);
        // baseY throws on a non-finite height, so this check turns such a click into a plain
        // failure before it is called.
        if (!Double.isFinite(click.y)) {
            return InteractionResult.FAIL;
        }
        vehicle.snapTo(
                click.x,
                VehiclePlacement.baseY(
                        click.y,
                        context.getClickedFace() == Direction.UP),
                click.z,
                yaw,
                0.0F);
        vehicle.fromItem(context.getItemInHand());
        // The collision and floor checks use the bounding box that snapTo just set; both run on
        // client and server, and only the server goes on to spawn.
        if (!level.noCollision(vehicle, vehicle.getBoundingBox())
            || !VehicleItemRules.hasFloor(level, vehicle)) {
            return InteractionResult.FAIL;
        }
        // On the client, useOn returns SUCCESS without spawning the vehicle or consuming the item.
        if (level instanceof ServerLevel serverLevel) {
            // If the level refuses the entity, the item is kept.
            if (!serverLevel.addFreshEntity(vehicle)) {
                return InteractionResult.FAIL;
            }
            serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, context.getClickedPos());
            // Creative players keep the item; with a null player there are no abilities to check,
            // so one item is always consumed.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }

    static final class VehicleItemRules {
        private VehicleItemRules() {
        }

        /**
         * Lowers the box by 0.25 and shrinks it by a quarter of the spec width on each side in x
         * and z, so the floor must lie under the middle of the footprint; for a width of 2.0 each
         * side loses 0.5.
         */
        static boolean hasFloor(Level level, DtcVehicle vehicle) {
            AABB base = vehicle.getBoundingBox()
                    .move(0.0D, -0.25D, 0.0D)
                    .deflate(vehicle.spec().width() * 0.25D, 0.0D,
                            vehicle.spec().width() * 0.25D);
            // Any collision inside that lowered box counts as a floor, so one block under the
            // centre is enough.
            return !level.noCollision(vehicle, base);
        }
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        TooltipDisplay display,
        Consumer<Component> consumer,
        TooltipFlag flag) {
        consumer.accept(Component
                .translatable("item.b7_vehicles." + kind.id() + ".hint")
                .withStyle(ChatFormatting.GRAY));
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data reads as an empty tag, so the getFloatOr defaults apply.
        CompoundTag tag = data == null
                ? new CompoundTag()
                : data.copyTag();
        // Missing fuel defaults to 0, so a fresh motorized item shows an empty tank.
        if (kind.motorized()) {
            consumer.accept(Component.translatable(
                            "tooltip.b7_vehicles.fuel",
                            VehicleFuelPolicy.displayedUnits(
                                    tag.getFloatOr("Fuel", 0.0F), kind.spec()),
                            VehicleFuelPolicy.fullUnits(kind.spec()))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        // Missing health defaults to maxHealth, which shows 100; for example, health 20 of a
        // maximum of 40 rounds to 50.
        float health = tag.getFloatOr("Health", kind.spec().maxHealth());
        int percent = Math.round(100.0F * health / kind.spec().maxHealth());
        consumer.accept(Component.translatable("tooltip.b7_vehicles.health", percent)
                .withStyle(ChatFormatting.DARK_GREEN));
    }
}
