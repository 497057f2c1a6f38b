/*
 * Serves the bundled model recipe digests as a map that loads nothing until it is first read, and
 * resolves a model's digest by preferring a profile's explicit entry over the bundled one. The
 * anonymous view forwards every read to the Loaded holder, whose static initialiser calls
 * ProfileRegistry.bundledRecipes exactly once. Handing out the view therefore costs nothing, so
 * ProfileRegistry can take it during its own class initialisation without loading the files early.
 * explicitOr layers an explicit map over that view.
 */
package com.ixnovik.immersiveloot;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Recipe digests of the runtime models this mod ships, read once on first use from the bundled
 * {@code model_recipes*.json} files through {@link ProfileRegistry#bundledRecipes()}.
 */
final class BundledDigests {
    /**
     * A read-only view whose first lookup loads the digests. ProfileRegistry takes it while its
     * own class is still initialising, before any profile is parsed.
     */
    private static final Map<String, String> VIEW = new AbstractMap<>() {
        @Override
        public Set<Entry<String, String>> entrySet() {
            // Every other AbstractMap read, such as size, values or iteration, goes through this
            // entry set, so any use of the view triggers the load.
            return Loaded.DIGESTS.entrySet();
        }

        @Override
        public String get(Object model) {
            // get and containsKey are overridden so that a lookup is a direct map read instead of
            // AbstractMap's linear scan over entrySet.
            return Loaded.DIGESTS.get(model);
        }

        @Override
        public boolean containsKey(Object model) {
            return Loaded.DIGESTS.containsKey(model);
        }
    };

    private BundledDigests() {
    }

    /** The bundled digests by model id; nothing is read until the map is first used. */
    static Map<String, String> lazy() {
        return VIEW;
    }

    /**
     * The profile's own {@code recipe_hashes} entry wins; without one the bundled digest of the
     * same model is used, and null means neither exists. Explicit digests are lower-cased, the
     * form {@link ProfileDigests} writes, so "ABCD..." and "abcd..." name the same recipe.
     */
    static String explicitOr(Map<String, String> explicit, String model) {
        String digest = explicit.get(model);
        if (digest != null) {
            return digest.toLowerCase(Locale.ROOT);
        }
        return VIEW.get(model);
    }

    /**
     * Holder class: the JVM runs its initialiser once, on the first access, and makes every other
     * thread wait for it. A file that fails to load is logged by bundledRecipes and left out.
     */
    private static final class Loaded {
        static final Map<String, String> DIGESTS = ProfileRegistry.bundledRecipes();
    }
}
