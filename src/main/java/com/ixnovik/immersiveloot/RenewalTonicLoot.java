/*
 * May add one renewal tonic to a freshly planned piece of furniture from the listed profiles.
 * append returns early if the profile or block is not eligible, the item is not registered, or any
 * slot already holds a tonic. It collects empty slots in populated compartments whose loot profile
 * is medical, then rolls 0..99 from a SHA-256 seed. Only a roll of 0 places the tonic, in the
 * lowest compartment, then lowest slot, among those collected.
 */
package com.ixnovik.immersiveloot;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

final class RenewalTonicLoot {
    record Slot(int compartment, int slot) {
        Slot {
            if (compartment < 0 || slot < 0) {
                throw new IllegalArgumentException("Negative slot");
            }
        }
    }

    private static final Identifier TONIC = Identifier.parse("b7_skills:renewal_tonic");
    /**
     * Lists the furniture profile ids that can receive a tonic.
     */
    private static final Set<String> PROFILES = Set.of("cabinet", "cabinet_2",
            "cabinet_3", "cart_2", "medicalbox", "firstaidkit",
            "constanttemperatureincubator", "ambulance_3");

    private RenewalTonicLoot() {}

    static void append(ServerLevel level, BlockPos pos, FurnitureProfile profile,
            long generation, FurnitureLootPlan.Plan plan,
            List<? extends Container> containers) {
        if (!eligible(profile.id(), profile.blockId())) return;
        var item = BuiltInRegistries.ITEM.getOptional(TONIC);
        if (item.isEmpty()) return;
        var openSlots = new ArrayList<Slot>();
        for (int index = 0; index < containers.size(); index++) {
            var container = containers.get(index);
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                var current = container.getItem(slot);
                // Finding a tonic anywhere, even partway through the scan, ends append without
                // adding a second one.
                if (!current.isEmpty() && current.is(item.orElseThrow())) return;
                // Assumes containers and profile compartments share indices, because the container
                // index selects the compartment's loot profile.
                if (current.isEmpty() && plan.populated().contains(index)
                        && medical(profile.compartments().get(index).lootProfile())) {
                    openSlots.add(new Slot(index, slot));
                }
            }
        }
        // Unlike the mailbox seed, this one also mixes in the profile id and block id.
        long seed = generationSeed(level.getSeed(), level.dimension().identifier().toString(),
                pos.asLong(), profile.id(), profile.blockId(), generation);
        // nextInt(100) stays within 0..99, so choose never throws here. With no collected slots,
        // choose returns empty.
        var chosen = choose(new Random(seed).nextInt(100), openSlots);
        if (chosen.isEmpty()) return;
        Slot value = chosen.orElseThrow();
        var container = containers.get(value.compartment());
        // Writes the tonic only if the chosen slot is still empty.
        if (container.getItem(value.slot()).isEmpty()) {
            container.setItem(value.slot(), new ItemStack(
                    item.orElseThrow(), 1));
        }
    }

    static boolean eligible(String profile, String blockId) {
        // The legacy form of the block id must equal the profile id with the doomsday_decoration
        // namespace. For example, profile cabinet_2 needs doomsday_decoration:cabinet_2.
        return PROFILES.contains(profile)
                && ("doomsday_decoration:" + profile).equals(DecorProviders.legacy(blockId));
    }

    static boolean medical(String profile) {
        return "medical".equals(profile) || "medical_one".equals(profile)
                || "medical_two".equals(profile);
    }

    static Optional<Slot> choose(int percentile, List<Slot> slots) {
        if (percentile < 0 || percentile >= 100) {
            throw new IllegalArgumentException("Percentile outside 0..99");
        }
        // Any roll other than 0 places nothing, which gives a 1-in-100 chance.
        if (percentile != 0) return Optional.empty();
        return slots.stream().min(Comparator.comparingInt(Slot::compartment)
                .thenComparingInt(Slot::slot));
    }

    static long generationSeed(long worldSeed, String dimension, long packedPosition,
            String profile, String blockId, long generation) {
        // append does not catch this exception, so a generation below one reaches append's caller.
        if (generation < 1L) {
            throw new IllegalArgumentException("Generation starts at one");
        }
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            part(digest, "DTC_RENEWAL_TONIC_GENERATION_V1");
            digest.update(ByteBuffer.allocate(24).putLong(worldSeed)
                    .putLong(packedPosition).putLong(generation).array());
            part(digest, dimension);
            part(digest, profile);
            part(digest, blockId);
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Each string is hashed with a four-byte length prefix. This way ("ab", "c") and ("a", "bc")
     * hash differently.
     */
    private static void part(MessageDigest digest, String text) {
        var bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
