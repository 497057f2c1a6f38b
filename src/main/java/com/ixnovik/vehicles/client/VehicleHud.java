/*
 * Builds one HUD text line from translatable parts joined by two spaces. It shows speed in km/h,
 * then fuel for motorized kinds, then condition as a percent of max health, then an optional tired
 * tag. Fuel and condition are tinted by thresholds.
 */
package com.ixnovik.vehicles.client;

import com.ixnovik.vehicles.fuel.VehicleFuelPolicy;
import com.ixnovik.vehicles.vehicle.VehicleKind;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Single HUD line for a vehicle. */
public final class VehicleHud {
    private VehicleHud() {
    }

    /** All HUD units are metric: m/s -> km/h. */
    public static int kmh(float v) {
        // Abs drops the direction, so reversing at -5 m/s shows 18 (5 × 3.6).
        return Math.round(Math.abs(v) * 3.6f);
    }

    /** Percent health of the kind (100 = healthy, 0 = wreck). */
    public static int percent(VehicleKind kind, float health) {
        // Negative health counts as 0. With maxHealth 40 and health 30 this gives 75.
        return Math.round(100f * Math.max(0f, health) / kind.spec().maxHealth());
    }

    public static Component line(
        VehicleKind kind, float fwdSpeed, float fuel, float health,
        boolean tired
    ) {
        MutableComponent line =
            Component.translatable("hud.b7_vehicles.speed", kmh(fwdSpeed));
        if (kind.motorized()) {
            // Red when empty, gold below 15% of capacity (under 9 with a capacity of 60), white
            // otherwise.
            ChatFormatting tone = fuel <= 0 ? ChatFormatting.RED
                : fuel < kind.spec().fuelCapacity() * 0.15f ? ChatFormatting.GOLD
                : ChatFormatting.WHITE;
            line.append("  ").append(Component.translatable(
                "hud.b7_vehicles.fuel",
                VehicleFuelPolicy.units(kind.spec(), fuel),
                VehicleFuelPolicy.fullUnits(kind.spec())
            ).withStyle(tone));
        }
        // Condition turns red below 25 percent.
        int pct = percent(kind, health);
        line.append("  ").append(Component.translatable(
            "hud.b7_vehicles.condition", pct
        ).withStyle(pct < 25 ? ChatFormatting.RED : ChatFormatting.WHITE));
        if (tired) line.append("  ").append(
            Component.translatable("hud.b7_vehicles.tired").withStyle(ChatFormatting.GOLD)
        );
        return line;
    }

}
