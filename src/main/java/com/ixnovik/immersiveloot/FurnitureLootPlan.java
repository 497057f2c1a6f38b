/*
 * Derives which compartments of a furniture piece hold loot, and a seed for each filled
 * compartment, purely from hashed inputs. The placement-based create folds world seed, position,
 * level name, profile id and block id into an anchor seed. generationSeed mixes in the generation
 * and reroll counts, and the seed-based create picks the compartments. The same inputs always give
 * the same plan, and contentSeed gives each populated compartment its own seed.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Deterministic partial-occupancy policy. The anchor is chosen first, then every remaining
 * compartment is ranked in an order derived from the seed and gets an extra chance to be filled.
 */
final class FurnitureLootPlan {
  /**
   * Different salts keep the anchor, rank, generation and reroll streams apart for the same input.
   */
  private static final long ANCHOR_SALT = 423035889439609317L;
  private static final long RANK_SALT = -7046029254386353131L;
  private static final long GENERATION_SALT = -6884282663029611473L;
  private static final long REROLL_SALT = -1800455987208640293L;

  private FurnitureLootPlan() {}

  static Plan create(
      long worldSeed, String level, BlockPos pos, FurnitureProfile profile, long generation, int reroll) {
    // Generation counts from 1, reroll from 0.
    if (generation < 1L || reroll < 0) throw new IllegalArgumentException("Invalid loot generation");
    long entropy = worldSeed;
    entropy = mix64(entropy ^ pos.asLong());
    entropy = mix64(entropy ^ stableHash(level));
    // Rotating by different amounts stops the id and block id from cancelling out when they hash
    // alike.
    entropy = mix64(entropy ^ Long.rotateLeft(stableHash(profile.id()), 17));
    entropy = mix64(entropy ^ Long.rotateLeft(stableHash(profile.blockId()), 31));
    return create(generationSeed(entropy, generation, reroll), profile.compartments().size(),
        isVending(profile));
  }

  static long generationSeed(long anchorSeed, long generation, int reroll) {
    if (generation < 1L || reroll < 0) throw new IllegalArgumentException("Invalid loot generation");
    long refreshed = mix64(anchorSeed ^ (GENERATION_SALT * generation));
    // Using reroll + 1 makes reroll 0 still change the seed.
    return mix64(refreshed ^ (REROLL_SALT * (reroll + 1L)));
  }

  static Plan create(long seed, int compartmentCount, boolean vendingMachine) {
    if (compartmentCount < 1) throw new IllegalArgumentException("Furniture must have a compartment");
    // Caps filled compartments at 3, or 4 for vending; with 2 compartments the cap is 2.
    int maximum = Math.min(compartmentCount, vendingMachine ? 4 : 3);
    // A chance out of 10000 per extra compartment: 15%, or 35% for vending.
    long sourceDensity = vendingMachine ? 3500L : 1500L;
    // An unsigned remainder keeps the index within [0, count) even when the hash is negative.
    int anchor = (int) Long.remainderUnsigned(mix64(seed ^ ANCHOR_SALT), compartmentCount);
    var extras = new ArrayList<Candidate>(Math.max(0, compartmentCount - 1));
    for (int index = 0; index < compartmentCount; index++) {
      if (index == anchor) continue;
      long rank = mix64(seed ^ 0x9e3779b97f4a7c15L ^ (RANK_SALT * (index + 1L)));
      extras.add(new Candidate(index, rank));
    }
    extras.sort((a, b) -> Long.compareUnsigned(a.rank(), b.rank()));
    var populated = new ArrayList<Integer>(maximum);
    populated.add(anchor);
    for (Candidate extra : extras) {
      // An extra that fails its roll is skipped, and later ones can still fill until the cap.
      if (populated.size() >= maximum) break;
      long chance = Long.remainderUnsigned(mix64(extra.rank() ^ 0xd1b54a32d192ed03L), 10000L);
      if (chance < sourceDensity) populated.add(extra.compartment());
    }
    // Sorted ascending, so the anchor's position in the list is not kept; it is stored separately.
    populated.sort(Comparator.naturalOrder());
    return new Plan(seed, anchor, populated);
  }

  /** Stable for one compartment of a plan. */
  static long contentSeed(Plan plan, int compartment) {
    if (!plan.populated().contains(compartment)) {
      throw new IllegalArgumentException("Cannot seed an unpopulated compartment");
    }
    return mix64(plan.seed() ^ 0x94d049bb133111ebL
        ^ (RANK_SALT * (compartment + 1L)));
  }

  private static boolean isVending(FurnitureProfile profile) {
    return profile.compartments().stream()
        .map(FurnitureProfile.Compartment::lootProfile)
        .map(FurnitureLootPlan::category)
        .anyMatch("vending_drinks"::equals);
  }

  private static String category(String profile) {
    // Strips a trailing "_one" or "_two", for example "vending_drinks_two" becomes
    // "vending_drinks".
    if (profile.endsWith("_one")) return profile.substring(0, profile.length() - 4);
    if (profile.endsWith("_two")) return profile.substring(0, profile.length() - 4);
    return profile;
  }

  private static long stableHash(String value) {
    // XORs in each UTF-16 char, then multiplies, so the result does not depend on String.hashCode.
    long hash = 0xcbf29ce484222325L;
    for (int index = 0; index < value.length(); index++) {
      hash = (hash ^ value.charAt(index)) * 0x100000001b3L;
    }
    return hash;
  }

  private static long mix64(long value) {
    long mixed = value;
    mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
    mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
    return mixed ^ (mixed >>> 31);
  }

  record Plan(long seed, int anchor, List<Integer> populated) {
    Plan {
      // The copy makes the list unmodifiable.
      populated = List.copyOf(populated);
      if (anchor < 0 || !populated.contains(anchor)) {
        throw new IllegalArgumentException("A loot plan must contain its anchor");
      }
    }
  }

  private record Candidate(int compartment, long rank) {}
}
