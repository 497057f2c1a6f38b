/*
 * Raises or clears a player's infection value through another mod's API. The API is located by
 * reflection, so this class still loads and simply does nothing when that mod is absent. bereit
 * looks up both methods once and caches them. Any reflective or linkage failure, whether at lookup
 * or at call time, sets aus and turns every later call into a no-op.
 */
package com.ixnovik.prologue.compat;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 通过反射软绑定 dtccore 的感染值 API：有 dtccore 就把玩家的感染值至少设到 14%；
 * 没有 dtccore 时不出错、什么也不做。绝不降低已有的更高感染值。
 */
public final class PrologInfektion {
    /** 序章设定的最低感染百分比。 */
    public static final double PROLOG_PROZENT = 14.0;

    private static Method setzen;
    private static Method prozent;
    private static boolean aus;

    private PrologInfektion() {}

    private static boolean bereit() {
        if (aus) return false;
        // A non-null setzen counts as ready because a failed prozent lookup also sets aus, and aus
        // is checked first.
        if (setzen != null) return true;
        try {
            final Class<?> api = Class.forName("de.morau.dtccore.api.InfektionApi");
            setzen = api.getMethod("setzen", ServerPlayer.class, double.class);
            prozent = api.getMethod("prozent", Player.class);
            return true;
        } catch (final LinkageError | RuntimeException | ReflectiveOperationException exception) {
            aus = true;
            return false;
        }
    }

    /** 把感染值抬到至少 14%（已高于此值的保持不变）。返回是否成功。 */
    public static boolean anstecken(final ServerPlayer player) {
        if (player == null || !bereit()) return false;
        try {
            // The result is read through Number, so any numeric return type works; a null or
            // non-numeric result throws and is caught below.
            final double aktuell = ((Number) prozent.invoke(null, player)).doubleValue();
            // Math.max keeps a higher value: a player at 30 stays at 30, while a player at 5 is
            // raised to 14.
            setzen.invoke(null, player, Math.max(aktuell, PROLOG_PROZENT));
            return true;
        } catch (final LinkageError | RuntimeException | ReflectiveOperationException exception) {
            aus = true;
            return false;
        }
    }

    /** 把感染值清零——只要 dtccore 可用。 */
    public static void heilen(final ServerPlayer player) {
        if (player == null || !bereit()) return;
        try {
            setzen.invoke(null, player, 0.0);
        } catch (final LinkageError | RuntimeException | ReflectiveOperationException exception) {
            aus = true;
        }
    }
}
