/*
 * Reports whether Vivecraft's VR runtime is initialized and answers false whenever the mod is
 * absent or its API fails. Whether the mod is loaded is checked once and cached. The API class is
 * only touched inside a nested holder class, so a missing Vivecraft shows up as a catchable
 * LinkageError. A linkage failure disables all further queries, while a runtime failure is retried
 * on the next call.
 */
package com.ixnovik.prologue.client;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.vivecraft.api.client.VRClientAPI;

/**
 * 加载阶段的 VR 检测：只通过 Vivecraft 的公开 API 查询 VR 是否已初始化。
 *
 * <p>Vivecraft 缺失或 API 不可用时一律视为桌面模式。</p>
 */
public final class VrLoadPoll {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean failureReported;
    private static boolean unavailable;
    /**
     * Three states: 0 means not yet checked, 1 means loaded and -1 means absent.
     */
    private static int vivecraftPresent;

    private VrLoadPoll() {}

    /** True only after Vivecraft reports that its VR runtime is initialized. */
    public static boolean hasInitializedVrRuntime() {
        if (unavailable) return false;
        if (vivecraftPresent == 0)
            vivecraftPresent = ModList.get().isLoaded("vivecraft") ? 1 : -1;
        if (vivecraftPresent < 0) return false;
        try {
            return PublicApi.active();
        } catch (LinkageError errorDuringOptionalIntegration) {
            unavailable = true;
            reportOnce(errorDuringOptionalIntegration);
            return false;
        } catch (RuntimeException runtimeFailure) {
            reportOnce(runtimeFailure);
            return false;
        }
    }

    /**
     * Only the first failure is logged, so a query that keeps failing does not flood the log.
     */
    private static void reportOnce(Throwable cause) {
        if (!failureReported) {
            failureReported = true;
            LOGGER.warn("B7 Prologue: public VR state unavailable; normal desktop loading retained", cause);
        }
    }

    @Deprecated
    public static void poll(Minecraft minecraft) {}

    private static final class PublicApi {
        private static VRClientAPI api;

        private static boolean active() {
            // The instance is fetched lazily and kept once it is non-null; while it is null, every
            // call asks for it again.
            if (api == null) api = VRClientAPI.instance();
            return api != null && api.isVRInitialized();
        }
    }
}
