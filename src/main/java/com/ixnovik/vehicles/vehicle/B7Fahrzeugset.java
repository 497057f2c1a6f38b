/*
 * Decides how much health a repair restores: the two listed repair-kit ids set health straight to
 * the spec maximum, and any other item goes through VehicleRules.repaired.
 */
package com.ixnovik.vehicles.vehicle;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Zwei bekannte Profi-Reparatursets heilen schlagartig vollständig. */
public final class B7Fahrzeugset {
    /**
     * Matching uses the exact registry id, namespace and path together.
     */
    private static final Set<Identifier> SETS =
            Set.of(Identifier.fromNamespaceAndPath(
                            "b7_survival", "firearm_repair_kit"),
                    Identifier.fromNamespaceAndPath(
                            "b7_arsenal", "repair_kit"));

    private B7Fahrzeugset() {
    }

    public static float repariert(
            VehicleSpec spec, float aktuell, ItemStack item) {
        // A null or empty stack skips the registry lookup and gets the normal repair.
        Identifier id = item == null || item.isEmpty()
                ? null
                : BuiltInRegistries.ITEM.getKey(item.getItem());
        return id != null && SETS.contains(id)
                ? spec.maxHealth()
                : VehicleRules.repaired(spec, aktuell);
    }
}
