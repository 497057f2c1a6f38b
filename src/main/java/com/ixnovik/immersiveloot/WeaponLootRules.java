/*
 * Holds the fixed tables and arithmetic that turn a player's skill ranks into extra loot weight
 * for weapon and ammo items. PROFILE sorts item ids into broad profiles, and ROLES maps either a
 * profile name or a "gun/" or "ammo/" prefixed item id to the skill roles that govern it. factor
 * looks those roles up in a rank map and yields a multiplier from 1 to 21, which weight then
 * applies to an entry's base weight. Both maps are filled once in the static initializer, and
 * nothing in the class writes them afterwards.
 */
package com.ixnovik.immersiveloot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeaponLootRules {
    /**
     * Namespace put in front of each role name to form the key read from the rank map, so role
     * "long_reach" is looked up as "b7_skills:long_reach".
     */
    private static final String ROLE = "b7_skills:";
    /**
     * Item id to profile name; an id absent here has no profile, and itemProfile reports it as the
     * empty string.
     */
    private static final Map<String, String> PROFILE = new HashMap<>();
    /**
     * Role lists keyed by a plain profile name or by "gun/" or "ammo/" plus an item id; each list
     * holds one or two roles.
     */
    private static final Map<String, List<String>> ROLES = new HashMap<>();
    static {
        // Vanilla and mod items share profiles, so a vanilla crossbow counts as "bow" and draws
        // the same draw_control role as any mod bow.
        PROFILE.put("minecraft:bow", "bow");
        PROFILE.put("minecraft:crossbow", "bow");
        PROFILE.put("b7_gear:wooden_bow", "bow");
        PROFILE.put("b7_gear:primitive_bow", "bow");
        PROFILE.put("b7_gear:compound_bow", "bow");
        PROFILE.put("b7_gear:iron_crossbow", "bow");
        PROFILE.put("b7_gear:compound_crossbow", "bow");
        PROFILE.put("minecraft:wooden_spear", "spear");
        PROFILE.put("minecraft:stone_spear", "spear");
        PROFILE.put("minecraft:copper_spear", "spear");
        PROFILE.put("minecraft:golden_spear", "spear");
        PROFILE.put("minecraft:iron_spear", "spear");
        PROFILE.put("minecraft:diamond_spear", "spear");
        PROFILE.put("minecraft:netherite_spear", "spear");
        PROFILE.put("minecraft:trident", "spear");
        PROFILE.put("b7_gear:primitive_spear", "spear");
        PROFILE.put("b7_gear:iron_spear", "spear");
        PROFILE.put("b7_gear:steel_spear", "spear");
        PROFILE.put("b7_gear:knife_spear", "spear");
        PROFILE.put("b7_gear:pitchfork_spear", "spear");
        PROFILE.put("b7_gear:screwdriver_spear", "spear");
        PROFILE.put("b7_gear:bottle_spear", "spear");
        PROFILE.put("minecraft:wooden_sword", "blade");
        PROFILE.put("minecraft:stone_sword", "blade");
        PROFILE.put("minecraft:copper_sword", "blade");
        PROFILE.put("minecraft:golden_sword", "blade");
        PROFILE.put("minecraft:iron_sword", "blade");
        PROFILE.put("minecraft:diamond_sword", "blade");
        PROFILE.put("minecraft:netherite_sword", "blade");
        PROFILE.put("b7_gear:kitchen_knife", "blade");
        PROFILE.put("b7_gear:hunting_knife", "blade");
        PROFILE.put("b7_gear:combat_knife", "blade");
        PROFILE.put("b7_gear:bone_knife", "blade");
        PROFILE.put("b7_gear:machete", "blade");
        PROFILE.put("b7_gear:katana", "blade");
        PROFILE.put("b7_gear:glass_shiv", "blade");
        PROFILE.put("b7_gear:sickle", "blade");
        PROFILE.put("b7_gear:baseball_bat", "club");
        PROFILE.put("b7_gear:plank_club", "club");
        PROFILE.put("b7_gear:metal_bat", "club");
        PROFILE.put("b7_gear:nail_bat", "club");
        PROFILE.put("b7_gear:nail_plank", "club");
        PROFILE.put("b7_gear:steel_club", "club");
        PROFILE.put("b7_gear:steel_pipe", "club");
        PROFILE.put("b7_gear:pipe_wrench", "club");
        PROFILE.put("b7_gear:crowbar", "club");
        PROFILE.put("b7_gear:police_baton", "baton");
        PROFILE.put("b7_gear:stun_baton", "baton");
        PROFILE.put("b7_gear:sledgehammer", "heavy");
        PROFILE.put("b7_gear:stone_sledgehammer", "heavy");
        PROFILE.put("b7_gear:steel_sledgehammer", "heavy");
        PROFILE.put("b7_gear:fire_axe", "tool");
        PROFILE.put("b7_gear:steel_axe", "tool");
        PROFILE.put("b7_gear:stone_axe", "tool");
        PROFILE.put("b7_gear:hatchet", "tool");
        PROFILE.put("b7_gear:electric_guitar", "tool");
        PROFILE.put("b7_gear:stop_sign_axe", "tool");
        PROFILE.put("b7_gear:claw_hammer", "tool");
        PROFILE.put("b7_gear:brick_hammer", "tool");
        PROFILE.put("b7_core:iron_knuckles", "knuckle");
        PROFILE.put("b7_core:netherite_knuckles", "knuckle");
        PROFILE.put("b7_gear:molotov", "explosive");
        PROFILE.put("b7_gear:pipe_bomb", "explosive");
        // Gun and ammo keys carry a "gun/" or "ammo/" prefix, so they cannot collide with plain
        // profile names such as "tool" further down.
        ROLES.put("gun/b7_arsenal:alpenwerk_a3", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:basilisk_357", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:block7_sentinel", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:brandt_double", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:brandt_r98", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:brandt_sawnoff", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:frontier_1873", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:glacier_gp338", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:halden_hb3", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:halden_hr40", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:halden_hx45", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:halden_hx45_soc", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:halden_mk5", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:halden_pr36", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:halden_ums45", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:hammerhead_as12", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:huanan_hb95", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:huanan_hr191", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:huanan_hr81", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:kessler_kp9", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:lynx_mp9", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:marlow_dmr14", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:marlow_gl40", List.of("blast_handling"));
        ROLES.put("gun/b7_arsenal:marlow_m45", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:marlow_mc4", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:marlow_mr16c", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:marlow_mr16m", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:marlow_spr15", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_nl5", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_nl7", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_nsr_h", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_nsr_l", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_paladin", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:nordvik_pdw57", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:ostwerk_or7", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:ostwerk_orp", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:ostwerk_osk", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:ostwerk_rk7", List.of("blast_handling"));
        ROLES.put("gun/b7_arsenal:ridgeway_hb50", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:ridgeway_hm50", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:ridgeway_hurricane", List.of("sustained_fire"));
        ROLES.put("gun/b7_arsenal:ridgeway_pump87", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:ridgeway_r700", List.of("measured_shot"));
        ROLES.put("gun/b7_arsenal:sabre_aurum", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:sabre_magnum", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:sorrento_c12", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:sorrento_sg14", List.of("close_force"));
        ROLES.put("gun/b7_arsenal:sorrento_sp9", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:sorrento_sr3", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:toro_behemoth", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:toro_r22", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:varga_v75", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:vortex_v45", List.of("compact_fire"));
        ROLES.put("gun/b7_arsenal:wanderer_454", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_127x99", List.of("measured_shot"));
        ROLES.put("ammo/b7_arsenal:ammo_12g", List.of("close_force"));
        ROLES.put("ammo/b7_arsenal:ammo_22mag", List.of("compact_fire"));
        // The one ammo entry with two roles; factor needs a valid rank for both and sums them.
        ROLES.put("ammo/b7_arsenal:ammo_3006", List.of("measured_shot", "compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_308", List.of("sustained_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_338", List.of("measured_shot"));
        ROLES.put("ammo/b7_arsenal:ammo_357", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_40mm", List.of("blast_handling"));
        ROLES.put("ammo/b7_arsenal:ammo_45", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_4570", List.of("measured_shot"));
        ROLES.put("ammo/b7_arsenal:ammo_500", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_50mag", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_556x45", List.of("sustained_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_57x28", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_58x42", List.of("sustained_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_762x39", List.of("sustained_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_792x57", List.of("measured_shot"));
        ROLES.put("ammo/b7_arsenal:ammo_9mm", List.of("compact_fire"));
        ROLES.put("ammo/b7_arsenal:ammo_rocket", List.of("blast_handling"));
        ROLES.put("tool", List.of("tool_drive"));
        ROLES.put("bow", List.of("draw_control"));
        ROLES.put("spear", List.of("long_reach"));
        ROLES.put("blade", List.of("cutting_work"));
        ROLES.put("club", List.of("firm_swing"));
        // baton is the only profile with two roles, so among profiles only baton items can reach
        // factor 21.
        ROLES.put("baton", List.of("shock_handling", "remote_support"));
        ROLES.put("heavy", List.of("heavy_impact"));
        ROLES.put("knuckle", List.of("bare_hands"));
        ROLES.put("explosive", List.of("blast_handling"));
    }
    private WeaponLootRules() {}
    /**
     * Returns "" rather than null for unknown items, so the result can go straight to factor or
     * equals without a null check.
     */
    static String itemProfile(String item) { return PROFILE.getOrDefault(item, ""); }
    /**
     * Three entry forms: "gun/<id>" and "ammo/<id>" match only that exact id, and only when the
     * prefixed key has roles in ROLES; anything else is treated as a profile name. For example
     * "blade" matches "b7_gear:katana", while "gun/b7_arsenal:unknown" matches nothing even for
     * the same id.
     */
    static boolean itemMatches(String entry, String id) {
        if (entry.startsWith("gun/"))
            return id.equals(entry.substring(4)) && !roles(entry).isEmpty();
        if (entry.startsWith("ammo/"))
            return id.equals(entry.substring(5)) && !roles(entry).isEmpty();
        // The isEmpty guard stops an empty entry from matching every unprofiled item, since
        // itemProfile returns "" for those.
        return !entry.isEmpty() && entry.equals(itemProfile(id));
    }
    /**
     * Only the six survival_instinct weapon tier tags qualify; any other name, including another
     * tier number, is rejected. The full namespaced tag id is compared.
     */
    static boolean tagAllowed(String name) { return switch (name) {
        case "b7_loot:loot/survival_instinct/weapons/tier_1",
                "b7_loot:loot/survival_instinct/weapons/tier_2",
                "b7_loot:loot/survival_instinct/weapons/tier_3",
                "b7_loot:loot/survival_instinct/weapons/tier_4",
                "b7_loot:loot/survival_instinct/weapons/tier_5",
                "b7_loot:loot/survival_instinct/weapons/tier_6" -> true;
        default -> false;
    }; }
    /**
     * Unknown keys give an empty list, which makes factor return 1 and makes itemMatches fail for
     * gun and ammo entries.
     */
    private static List<String> roles(String item) { return ROLES.getOrDefault(item, List.of()); }
    // Weight multiplier from the summed skill ranks; any missing or out-of-range rank falls back to 1.
    static int factor(String item, Map<String, Integer> ranks) {
        // A null item or rank map means there is no skill data, so the weight is left unscaled.
        if (item == null || ranks == null) return 1;
        var total = 0;
        for (var role : roles(item)) {
            var rank = ranks.get(ROLE + role);
            // One bad role cancels the whole boost instead of counting as zero. Ranks are held to
            // 0..5 here, so a two-role key sums to at most 10.
            if (rank == null || rank < 0 || rank > 5) return 1;
            total += rank;
        }
        // Each rank point adds two: baton roles at ranks 3 and 2 give a total of 5 and a factor of
        // 11. An empty role list, as for the "" profile, gives 1.
        return 1 + 2 * total;
    }
    /**
     * Scales a base loot weight by a factor; non-positive bases and factors outside 1..21 pass
     * through unchanged.
     */
    static int weight(int base, int factor) {
        if (base <= 0 || factor < 1 || factor > 21) return base;
        // Multiplied as a long so that overflow can be seen: base 200000000 times 21 is
        // 4200000000, above Integer.MAX_VALUE, so base comes back unscaled rather than clamped.
        // Base 10 with factor 11 gives 110.
        var product = (long) base * factor;
        return product > Integer.MAX_VALUE ? base : (int) product;
    }
}
