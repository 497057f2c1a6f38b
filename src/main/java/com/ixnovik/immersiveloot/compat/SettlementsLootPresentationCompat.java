/*
 * Resolves the Settlements loot classes through the open menu's class loader, caches them, and
 * reports which block positions form the loot node at an opened container. The settlement index is
 * asked first, then the field loot. Each source answers found, absent or invalid, and only absent
 * falls through to the next source. Any reflective failure is caught and becomes an empty result
 * or a null contract member.
 */
package com.ixnovik.immersiveloot.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Reads, by reflection, the server's Settlements loot node for a container
 * position, so that the node's component block positions can be presented.
 *
 * <p>Classes and methods are resolved by name with exact return types; a
 * missing or changed Settlements contract degrades to no components rather
 * than a crash.
 */
public final class SettlementsLootPresentationCompat {
    /**
     * Each name is loaded through the menu's loader, so a renamed class leaves its contract member
     * null.
     */
    static final String WITHDRAWAL_MENU = "de.sevendaystocraft.settlements.runtime.loot.WithdrawalChestMenu";
    static final String INDEX = "de.sevendaystocraft.settlements.runtime.index.SettlementIndexSavedData";
    static final String LOOKUP = "de.sevendaystocraft.settlements.runtime.api.LootNodeLookup";
    static final String NODE = "de.sevendaystocraft.settlements.runtime.api.WorldLootNode";
    static final String WORLD_POINT = "de.sevendaystocraft.settlements.runtime.api.WorldPoint";
    static final String FIELD_LOOT = "de.sevendaystocraft.settlements.runtime.loot.PhaseFiveFieldLoot";
    static final String FIELD_LOOKUP = FIELD_LOOT + "$FieldLookup";
    /**
     * Caps the number of components packComponents accepts.
     */
    static final int MAX_AUTHORED_COMPONENTS = 64;

    /**
     * One-slot cache keyed by loader identity; a call with another loader replaces it.
     */
    private static volatile Contracts cached;

    private SettlementsLootPresentationCompat() {}

    /** Whether the menu is exactly Settlements' withdrawal chest menu as seen by its own class loader. */
    public static boolean isWithdrawalMenu(AbstractContainerMenu menu) {
        if (menu == null) return false;
        // A menu from another loader triggers a fresh resolve that replaces the cache.
        Contracts contracts = contracts(menu.getClass().getClassLoader());
        // Needs an exact class match, not a subclass, and the class must extend
        // AbstractContainerMenu directly.
        return contracts != null && contracts.withdrawalMenu != null
                && menu.getClass() == contracts.withdrawalMenu
                && contracts.withdrawalMenu.getSuperclass() == AbstractContainerMenu.class
                && AbstractContainerMenu.class.isAssignableFrom(contracts.withdrawalMenu);
    }

    /**
     * The packed block positions of the loot node at {@code pos} in the
     * player's dimension, looked up in the settlement index first and then in
     * the field loot. Empty when there is no open menu, no node, {@code pos} is
     * not one of the node's components, or a contract is invalid.
     */
    public static long[] authoritativeComponents(ServerPlayer player, BlockPos pos) {
        // The pattern also binds the level, which supplies the dimension and the server.
        if (player == null || pos == null || !(player.level() instanceof ServerLevel level)) return new long[0];
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) return new long[0];
        Contracts contracts = contracts(menu.getClass().getClassLoader());
        // Null core types mean one of the classes failed to load; such partial contracts still
        // serve isWithdrawalMenu.
        if (contracts == null || contracts.nodeType == null || contracts.pointType == null) {
            return new long[0];
        }
        // The same text form is passed to lootNodeAt and compared with each point's dimension.
        String dimension = level.dimension().identifier().toString();
        NodeResult indexed = indexNode(contracts, level.getServer(), dimension, pos);
        // Only absent falls through: lootNodeAt returning Optional.empty() leads to the field
        // loot, but a non-Optional return ends with an empty array.
        if (indexed.status == Status.INVALID) return new long[0];
        NodeResult field = indexed.status == Status.FOUND
                ? indexed : fieldNode(contracts, level, pos);
        if (field.status != Status.FOUND || !contracts.nodeType.isInstance(field.node)) {
            return new long[0];
        }
        // The opened position is passed on because the node counts only if that block is one of
        // its components.
        return packComponents(contracts, field.node, dimension, pos);
    }

    private static NodeResult indexNode(Contracts contracts, MinecraftServer server,
            String dimension, BlockPos pos) {
        // A source that failed to resolve reads as absent, so the field loot is still tried.
        IndexSource source = contracts.index;
        if (source == null) return NodeResult.absent();
        try {
            // get was checked to be static, hence the null receiver; its result must be an
            // instance of the index class.
            Object data = source.get.invoke(null, server);
            if (data == null || !source.get.getReturnType().isInstance(data)) return NodeResult.invalid();
            Object optional = source.lootNodeAt.invoke(data, dimension, pos);
            if (!(optional instanceof Optional<?> found)) return NodeResult.invalid();
            if (found.isEmpty()) return NodeResult.absent();
            Object lookup = found.get();
            if (!source.lookupType.isInstance(lookup)) return NodeResult.invalid();
            Object node = source.node.invoke(lookup);
            return contracts.nodeType.isInstance(node) ? NodeResult.found(node) : NodeResult.invalid();
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            // Also catches InvocationTargetException, so an exception inside Settlements code
            // reports invalid instead of propagating.
            return NodeResult.invalid();
        }
    }

    /**
     * Mirrors indexNode, with one static find(ServerLevel, BlockPos) as the entry point.
     */
    private static NodeResult fieldNode(Contracts contracts, ServerLevel level, BlockPos pos) {
        FieldSource source = contracts.field;
        if (source == null) return NodeResult.absent();
        try {
            Object optional = source.find.invoke(null, level, pos);
            if (!(optional instanceof Optional<?> found)) return NodeResult.invalid();
            if (found.isEmpty()) return NodeResult.absent();
            Object lookup = found.get();
            if (!source.lookupType.isInstance(lookup)) return NodeResult.invalid();
            Object node = source.node.invoke(lookup);
            return contracts.nodeType.isInstance(node) ? NodeResult.found(node) : NodeResult.invalid();
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return NodeResult.invalid();
        }
    }

    /**
     * Packs positions in list order; a failed check on any entry discards the partial array and
     * returns an empty one.
     */
    private static long[] packComponents(Contracts contracts, Object node, String dimension,
            BlockPos openedPosition) {
        try {
            Object rawPositions = contracts.componentPositions.invoke(node);
            // Accepts only a List of 1 to 64 entries; a null return, an empty list or 65 entries
            // yields no components.
            if (!(rawPositions instanceof List<?> positions)
                    || positions.isEmpty() || positions.size() > MAX_AUTHORED_COMPONENTS) {
                return new long[0];
            }
            long[] packed = new long[positions.size()];
            HashSet<Long> unique = new HashSet<>(positions.size());
            boolean openedIsComponent = false;
            for (int i = 0; i < positions.size(); i++) {
                Object point = positions.get(i);
                // Exact class comparison, so a null entry or a subclass of the point type fails
                // the whole node.
                if (point == null || point.getClass() != contracts.pointType) {
                    return new long[0];
                }
                Object pointDimension = contracts.pointDimension.invoke(point);
                Object pointPosition = contracts.pointBlockPos.invoke(point);
                if (!(pointDimension instanceof String actualDimension)
                        || !dimension.equals(actualDimension)
                        || !(pointPosition instanceof BlockPos blockPos)) {
                    return new long[0];
                }
                long value = blockPos.asLong();
                // Components A, B, A return an empty array at the third entry, even when A was the
                // opened block.
                if (!unique.add(value)) return new long[0];
                packed[i] = value;
                // Accumulated instead of returned early so every entry is still checked;
                // components A, B opened at B give both longs, opened at C give none.
                openedIsComponent |= blockPos.equals(openedPosition);
            }
            return openedIsComponent ? packed : new long[0];
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return new long[0];
        }
    }

    /**
     * The locked re-read stops a thread that waited on the lock from resolving the same loader
     * again.
     */
    private static Contracts contracts(ClassLoader loader) {
        Contracts current = cached;
        if (current != null && current.loader == loader) return current;
        synchronized (SettlementsLootPresentationCompat.class) {
            Contracts raced = cached;
            if (raced != null && raced.loader == loader) return raced;
            Contracts resolved = resolve(loader);
            // Partial contracts are stored too, so a missing install is probed once per loader; a
            // null loader stores null and probes again on the next call.
            cached = resolved;
            return resolved;
        }
    }

    private static Contracts resolve(ClassLoader loader) {
        if (loader == null) return null;
        Class<?> menu = exactClass(loader, WITHDRAWAL_MENU);
        Class<?> node = exactClass(loader, NODE);
        Class<?> point = exactClass(loader, WORLD_POINT);
        if (menu == null || node == null || point == null) {
            // The classes that did load are kept with null methods, so lookups yield nothing while
            // the menu check still works if its class loaded.
            return new Contracts(loader, menu, node, point, null, null, null, null, null);
        }
        try {
            Method components = exactMethod(node, "componentPositions", List.class);
            Method dimension = exactMethod(point, "dimension", String.class);
            Method blockPos = exactMethod(point, "blockPos", BlockPos.class);
            IndexSource index = null;
            FieldSource field = null;
            // The two sources resolve separately, so a changed index contract leaves the field
            // source usable and vice versa.
            try { index = resolveIndex(loader, node); } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {}
            try { field = resolveField(loader, node); } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {}
            return new Contracts(loader, menu, node, point, components, dimension, blockPos, index, field);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            // Partial contracts still identify the menu class but yield no
            // components on any lookup.
            return new Contracts(loader, menu, node, point, null, null, null, null, null);
        }
    }

    private static IndexSource resolveIndex(ClassLoader loader, Class<?> node)
            throws ReflectiveOperationException {
        // Loaded without initialization, so probing runs no static initializers.
        Class<?> index = Class.forName(INDEX, false, loader);
        Class<?> lookup = Class.forName(LOOKUP, false, loader);
        Method get = exactMethod(index, "get", index, MinecraftServer.class);
        Method lootNodeAt = exactMethod(index, "lootNodeAt", Optional.class,
                String.class, BlockPos.class);
        Method nodeMethod = exactMethod(lookup, "node", node);
        // Checked after lookup because getMethod also matches instance methods, and get is invoked
        // with a null receiver.
        if (!Modifier.isStatic(get.getModifiers())) {
            throw new NoSuchMethodException("get must be static");
        }
        return new IndexSource(get, lootNodeAt, lookup, nodeMethod);
    }

    private static FieldSource resolveField(ClassLoader loader, Class<?> node)
            throws ReflectiveOperationException {
        Class<?> field = Class.forName(FIELD_LOOT, false, loader);
        Class<?> lookup = Class.forName(FIELD_LOOKUP, false, loader);
        Method find = exactMethod(field, "find", Optional.class,
                ServerLevel.class, BlockPos.class);
        Method nodeMethod = exactMethod(lookup, "node", node);
        // find is invoked with a null receiver in fieldNode, hence the static check.
        if (!Modifier.isStatic(find.getModifiers())) {
            throw new NoSuchMethodException("find must be static");
        }
        return new FieldSource(find, lookup, nodeMethod);
    }

    private static Class<?> exactClass(ClassLoader loader, String name) {
        try {
            Class<?> found = Class.forName(name, false, loader);
            return found.getName().equals(name) ? found : null;
        } catch (RuntimeException | LinkageError | ClassNotFoundException ignored) {
            return null;
        }
    }

    private static Method exactMethod(Class<?> owner, String name, Class<?> returnType,
            Class<?>... parameters) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included, with exactly these
        // parameter types.
        Method method = owner.getMethod(name, parameters);
        // Identity comparison, so even a subtype return counts as a changed contract.
        if (method.getReturnType() != returnType) {
            throw new NoSuchMethodException(owner.getName() + "." + name + " return type changed");
        }
        return method;
    }

    /**
     * Absent means the source is unavailable or has nothing at the position; invalid means it
     * answered in an unexpected shape.
     */
    private enum Status { FOUND, ABSENT, INVALID }
    private record NodeResult(Status status, Object node) {
        static NodeResult found(Object node) { return new NodeResult(Status.FOUND, node); }
        static NodeResult absent() { return new NodeResult(Status.ABSENT, null); }
        static NodeResult invalid() { return new NodeResult(Status.INVALID, null); }
    }
    private record IndexSource(Method get, Method lootNodeAt, Class<?> lookupType, Method node) {}
    private record FieldSource(Method find, Class<?> lookupType, Method node) {}
    /**
     * Null members mark pieces that did not resolve.
     */
    private record Contracts(ClassLoader loader, Class<?> withdrawalMenu, Class<?> nodeType, Class<?> pointType,
            Method componentPositions, Method pointDimension, Method pointBlockPos,
            IndexSource index, FieldSource field) {}
}
