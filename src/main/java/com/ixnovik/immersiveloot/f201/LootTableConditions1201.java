package com.ixnovik.immersiveloot.f201;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;

/**
 * Evaluates {@code "forge:conditions"} in loot tables of the {@code b7_loot} namespace before
 * they are parsed, dropping the table contents, pools and entries whose conditions fail.
 *
 * <p>A table that mentions no condition is passed through without being copied.
 */
public final class LootTableConditions1201 {

    private static final String KEY = "forge:conditions";

    private LootTableConditions1201() {
    }

    /**
     * Returns {@code json} with every failing forge condition applied: a failing table becomes an
     * empty one (keeping its {@code type}), failing pools are removed from {@code pools} and
     * failing entries from {@code entries}/{@code children}. Passing condition keys are removed.
     * Anything other than a {@code b7_loot} table object is returned unchanged.
     */
    public static JsonElement filter(ResourceLocation location, JsonElement json) {
        // Tables with no location, or outside the b7_loot namespace, are returned untouched.
        if (location == null || !"b7_loot".equals(location.m_135827_())) return json;
        // Scanning for the key first lets condition-free tables and non-object json skip the deep
        // copy.
        if (!(json instanceof JsonObject root) || !mentions(root)) return json;
        // passes removes keys as it goes, so the caller's json is left unmodified by working on a
        // copy.
        JsonObject table = root.deepCopy();
        if (!passes(table)) {
            // An explicitly gated-out loot table contributes nothing.
            JsonObject empty = new JsonObject();
            // Keeping type means the empty table still parses as the same kind of loot table.
            if (table.has("type")) empty.add("type", table.get("type"));
            empty.add("pools", new JsonArray());
            return empty;
        }
        if (table.has("pools") && table.get("pools").isJsonArray()) {
            JsonArray pools = new JsonArray();
            for (JsonElement p : table.getAsJsonArray("pools")) {
                if (p instanceof JsonObject pool && passes(pool)) {
                    // Only entries are filtered inside a passing pool. Conditions nested anywhere
                    // else in the pool are left as they are.
                    if (pool.has("entries") && pool.get("entries").isJsonArray()) {
                        pool.add("entries", entries(pool.getAsJsonArray("entries")));
                    }
                    pools.add(pool);
                } else if (!(p instanceof JsonObject)) {
                    // Non-object pool elements are kept as-is for the loot-table parser to judge.
                    pools.add(p);
                }
            }
            table.add("pools", pools);
        }
        return table;
    }

    /**
     * Recursive filter over an entries list. Failing object entries are dropped, and non-object
     * elements are kept unchanged.
     */
    private static JsonArray entries(JsonArray entries) {
        JsonArray out = new JsonArray();
        for (JsonElement e : entries) {
            if (e instanceof JsonObject entry) {
                // A parent's own condition is checked before its children, so a failing parent
                // drops its children without evaluating them.
                if (!passes(entry)) continue;
                if (entry.has("children") && entry.get("children").isJsonArray()) {
                    entry.add("children", entries(entry.getAsJsonArray("children")));
                }
            }
            out.add(e);
        }
        return out;
    }

    /**
     * Objects without the key always pass. Conditions are evaluated with the empty condition
     * context.
     */
    private static boolean passes(JsonObject object) {
        if (!object.has(KEY)) return true;
        boolean ok = CraftingHelper.processConditions(object, KEY, ICondition.IContext.EMPTY);
        // Remove the key on both outcomes so the loot-table parse never sees it.
        object.remove(KEY);
        return ok;
    }

    /**
     * Depth-first search for the key anywhere in the tree, stopping at the first hit.
     */
    private static boolean mentions(JsonElement e) {
        if (e instanceof JsonObject o) {
            if (o.has(KEY)) return true;
            for (Map.Entry<String, JsonElement> kv : o.entrySet()) {
                if (mentions(kv.getValue())) return true;
            }
        } else if (e instanceof JsonArray a) {
            for (JsonElement x : a) if (mentions(x)) return true;
        }
        return false;
    }
}
