/*
 * Runs the client side of the prologue. Server payloads are queued onto the client thread. hud()
 * fills the objective, bottom-line queue, notice and chapter fields, and cinematic() sets a shared
 * stage number that the tick, input and render listeners all read. Stages 1 and 4 draw a darkening
 * red vignette with a heartbeat, stage 2 is a black screen with a title, stage 3 waits for the
 * world to load and then fades in or plays an eyelid wake-up, and stage 0 is normal play. All
 * state is static and is returned to idle on logout.
 */
package com.ixnovik.prologue.client;

import com.ixnovik.prologue.DtcPrologue;
import com.ixnovik.prologue.game.PrologueDirector;
import com.ixnovik.prologue.net.PrologueCinematicPayload;
import com.ixnovik.prologue.net.PrologueHudPayload;
import com.ixnovik.prologue.net.PrologueReadyPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

public final class PrologueClient {
    /**
     * Drawn top-left only while the stage is 0; a hud payload of kind 0 with an empty key sets it
     * back to null.
     */
    private static @Nullable Component objective;
    private static final HudQueue<Component> BOTTOM = new HudQueue<>();
    private static @Nullable Component chapter;
    /**
     * -1 means the ready conditions have not held yet; tick() records the first moment they do,
     * then copies the time into chapterStart after 500 ms, which starts the title animation.
     */
    private static long chapterReadySince = -1L;
    private static long chapterStart = -1L;
    private static @Nullable Component notice;
    private static long noticeUntil;

    /**
     * stageStart is in Util.getMillis() milliseconds and is the zero point for every per-stage
     * timing in tick() and render().
     */
    private static int stage;
    private static long stageStart;
    /**
     * World point the camera turns toward during the first 1200 ms of stage 1.
     */
    private static Vec3 look = Vec3.ZERO;

    /**
     * -1 means the stage 3 fade has not begun; fadeInWait counts ticks spent outside the town with
     * the player's chunk loaded.
     */
    private static long fadeInStart = -1L;
    private static int fadeInWait;

    /**
     * Time of the next heartbeat; set to 0 on entering stage 1 so the first beat plays on the next
     * tick.
     */
    private static long nextBeat;
    /**
     * While lying is set, tick() forces the SWIMMING pose each tick; poseHeld records that it did,
     * so the forced pose is cleared once, and only if this class set it.
     */
    private static boolean lying;
    private static boolean poseHeld;
    private static boolean wakeUp;
    /**
     * Darkness reached in the previous stage, captured on entering stage 4 so the faint darkens
     * from there instead of jumping.
     */
    private static float dragFrom;
    private PrologueClient() {}

    /**
     * Payload and GUI layer registration go on the mod bus; per-tick, movement-input and logout
     * listeners go on the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(PrologueClient::payloads);
        modBus.addListener(PrologueClient::layers);
        PrologueChoiceClient.init(modBus);
        TownsfolkRenderer.register(modBus);
        NeoForge.EVENT_BUS.addListener(PrologueClient::tick);
        NeoForge.EVENT_BUS.addListener(PrologueClient::input);
        NeoForge.EVENT_BUS.addListener(PrologueClient::logout);
    }

    private static long now() {
        return Util.getMillis();
    }

    /**
     * enqueueWork moves both handlers onto the client thread, the same thread as tick and render,
     * so the static fields are written only there.
     */
    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(PrologueHudPayload.TYPE,
                (payload, ctx) -> ctx.enqueueWork(() -> hud(payload)));
        event.register(PrologueCinematicPayload.TYPE,
                (payload, ctx) -> ctx.enqueueWork(() -> cinematic(payload)));
    }

    private static void layers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
        event.registerAboveAll(com.ixnovik.prologue.DtcPrologue.id("prologue"), PrologueClient::render);
    }

    /**
     * With an empty keyMapping the text is a plain translation; otherwise the bound key's name is
     * passed as the translation argument. Kind 1 and 2 go to the bottom queue with their duration,
     * kind 3 is a timed notice, kind 4 is a chapter title whose timers are reset so tick() waits
     * for readiness again, and other kinds are ignored.
     */
    static void hud(PrologueHudPayload p) {
        MutableComponent text = p.keyMapping().isEmpty()
                ? Component.translatable(p.key())
                : Component.translatable(p.key(), Component.keybind(p.keyMapping()));
        // Ticks become milliseconds at 50 ms per tick; for example 60 ticks give a notice lasting
        // 3000 ms.
        long until = now() + p.ticks() * 50L;
        switch (p.kind()) {
            case 0 -> objective = p.key().isEmpty() ? null : text;
            case 1, 2 ->
                    BOTTOM.add(text, p.kind(), p.ticks() * 50L);
            case 3 -> { notice = text; noticeUntil = until; }
            case 4 -> { chapter = text; chapterReadySince = -1L; chapterStart = -1L; }
            default -> {}
        }
    }

    static void cinematic(PrologueCinematicPayload p) {
        // Stage 5 only lets the player stand; the stage and its start time are left unchanged.
        if (p.stage() == 5) {
            lying = false;
            return;
        }
        // Measured before stageStart is reset, so this uses the time spent in the previous stage;
        // after 3 s, knockoutDark(3) = 0.5 * 125 + sin(6.3) * 10 * 0.5 ≈ 62.6.
        if (p.stage() == 4) {
            dragFrom = knockoutDark((now() - stageStart) / 1000f);
        }
        stage = p.stage();
        stageStart = now();
        if (p.stage() == 1) {
            look = new Vec3(p.lookX(), p.lookY(), p.lookZ());
            objective = null;
            BOTTOM.clear();
            nextBeat = 0L;
            lying = true;
        }
        // The ready payload is sent from the blackout callback, and only if a connection still
        // exists when it runs.
        if (p.stage() == 2) {
            lying = true;
            CleanTownPacks.blackout(() -> {
                if (Minecraft.getInstance().getConnection() != null) {
                    ClientPacketDistributor.sendToServer(PrologueReadyPayload.INSTANCE);
                }
            });
        }
        // lookX carries a flag here: above 0.5 selects the eyelid wake-up, and the player keeps
        // lying until it finishes.
        if (p.stage() == 3) {
            fadeInStart = -1L;
            fadeInWait = 0;
            wakeUp = p.lookX() > 0.5;
            lying = wakeUp;
        }
        if (p.stage() == 0) {
            fadeInStart = -1L;
            lying = false;
        }
    }

    /**
     * Ramps linearly to 125 over 6 s, plus a sine wobble of up to 10 scaled by the same ramp, so
     * the result stays within 0 to 135 and fits an alpha byte.
     */
    private static float knockoutDark(float t) {
        return Math.min(1f, t / 6f) * 125f + (float) Math.sin(t * 2.1f) * 10f * Math.min(1f, t / 6f);
    }

    /**
     * Puts every HUD field and the stage back to idle, so the next world starts in normal play
     * with no forced pose.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CleanTownPacks.logout();
        QuietReloadOverlay.reset();
        chapter = null;
        notice = null;
        objective = null;
        BOTTOM.clear();
        chapterReadySince = -1L;
        chapterStart = -1L;
        stage = 0;
        fadeInStart = -1L;
        lying = false;
        poseHeld = false;
    }

    /**
     * CleanTownPacks is ticked before the null check, so it is also told when there is no player.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        CleanTownPacks.tick(p != null && p.level().dimension() == PrologueDirector.TOWN, p != null);
        if (p == null) {
            return;
        }
        // One tick is 50 ms of queue time; the flag passed is whether a screen is open.
        BOTTOM.advance(50L, mc.gui.screen() != null);
        // The chapter title waits until there is no screen or overlay, the stage is 0, the player
        // is in the town and the town fade is finished, all held for 500 ms. Any break resets the
        // wait; for example ready at 1000 ms gives chapterStart 1500.
        if (chapter != null && chapterStart < 0) {
            long now = now();
            boolean ready = mc.gui.screen() == null && mc.gui.overlay() == null
                    && stage == 0
                    && p.level().dimension() == PrologueDirector.TOWN
                    && QuietReloadOverlay.townFade(now) == 0;
            if (!ready) {
                chapterReadySince = -1L;
            } else if (chapterReadySince < 0) {
                chapterReadySince = now;
            } else if (now - chapterReadySince >= 500L) {
                chapterStart = now;
            }
        }
        // Reapplied every tick in case something else changes the pose while lying.
        if (lying) {
            if (p.getForcedPose() != Pose.SWIMMING) {
                p.setForcedPose(Pose.SWIMMING);
            }
            poseHeld = true;
        } else if (poseHeld) {
            p.setForcedPose(null);
            poseHeld = false;
        }
        if (stage == 1
                || stage == 4) {
            long now = now();
            // Only stage 1 turns the camera, for 1200 ms; stage 4 keeps the heartbeat but leaves
            // the view alone.
            if (turnsToDoor(stage, now - stageStart)) {
                Vec3 eye = p.getEyePosition();
                double dx = look.x - eye.x;
                double dy = look.y - eye.y;
                double dz = look.z - eye.z;
                // Minecraft yaw 0 faces +Z, hence atan2(dz, dx) minus 90: a target straight along
                // +Z gives 90 - 90 = 0. Pitch is negated because looking up is negative. Each tick
                // moves 15% of the remaining angle, and rotLerp takes the short way round 360.
                float yaw = (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90f;
                float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
                p.setYRot(Mth.rotLerp(0.15f, p.getYRot(), yaw));
                p.setXRot(Mth.lerp(0.15f, p.getXRot(), pitch));
                p.yHeadRot = p.getYRot();
            }
            // Volume (the last argument) drops 0.04 per second down to a floor of 0.3, reached at
            // 17.5 s, and the gap grows by 120 ms per second; at t = 5 the volume is 0.8 and the
            // next beat comes 1500 ms later.
            if (now >= nextBeat) {
                float t = (now - stageStart) / 1000f;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.WARDEN_HEARTBEAT, 1f, Math.max(0.3f, 1f - t * 0.04f)));
                nextBeat = now + (long) (900f + t * 120f);
            }
        }
        // The stage 3 fade waits while pack work or an overlay is active. It starts after more
        // than 40 ticks outside the town with the chunk loaded, or after more than 10 such ticks
        // once all sections have rendered. Block coordinates >> 4 give chunk coordinates.
        if (stage == 3 && fadeInStart < 0) {
            boolean outside = p.level().dimension() != PrologueDirector.TOWN
                    && p.level().dimension() != null;
            boolean loaded = mc.level != null && mc.level.getChunkSource()
                    .hasChunk(p.blockPosition().getX() >> 4, p.blockPosition().getZ() >> 4);
            boolean packs = CleanTownPacks.busy() || mc.gui.overlay() != null;
            if (outside && loaded && !packs) {
                fadeInWait++;
            }
            if (!packs && (fadeInWait > 40
                    || (outside && loaded && mc.levelRenderer.hasRenderedAllSections()
                            && fadeInWait > 10))) {
                fadeInStart = now();
            }
        }
    }

    static boolean turnsToDoor(int stage, long elapsedMillis) {
        return stage == 1 && elapsedMillis < 1200L;
    }

    /**
     * Movement keys are emptied while lying, in stages 1, 2 and 4, and in stage 3 until its fade
     * starts.
     */
    private static void input(MovementInputUpdateEvent event) {
        if (lying || stage == 1
                || stage == 4
                || stage == 2
                || (stage == 3 && fadeInStart < 0)) {
            event.getInput().keyPresses = Input.EMPTY;
        }
    }

    /**
     * HUD elements are skipped when the HUD is hidden and in stage 2, whose screen is solid black;
     * the stage overlays and the town fade are drawn after them, on top.
     */
    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) {
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        long now = now();

        if (!mc.gui.hud.isHidden() && stage != 2) {
            if (objective != null && stage == 0) {
                int ow = font.width(objective);
                g.fill(6, OBJECTIVE_TOP, 14 + ow + 4, OBJECTIVE_TOP + 16, 0x90101416);
                g.fill(6, OBJECTIVE_TOP, 8, OBJECTIVE_TOP + 16, 0xffb43c3c);
                g.text(font, objective, 12, OBJECTIVE_TOP + 4, 0xfff1ede6, false);
            }
            HudQueue.Line<Component> line = BOTTOM.current();
            if (line != null) {
                int wline = font.width((FormattedText) line.text());
                int x = (w - wline) / 2;
                int y = h - BOTTOM_LINE;
                // Kind 1 sits on a dark panel; any other kind is drawn with a shadow and no panel.
                if (line.kind() == 1) {
                    g.fill(x - 6, y - 4, x + wline + 6, y + 12, 0x90101416);
                    g.text(font, line.text(), x, y, 0xffe6e0d2, false);
                } else {
                    g.text(font, line.text(), x, y, 0xffb8c4c8, true);
                }
            }
            // Alpha is also 0 at the first frame, so the title is discarded only once the fade-in
            // window is over. Near-zero alpha frames are skipped.
            if (chapter != null && chapterStart >= 0) {
                float a = chapterAlpha(now - chapterStart);
                if (a <= 0.0f && now - chapterStart > CHAPTER_IN_MS) {
                    chapter = null;
                    chapterStart = -1L;
                } else if (a > 0.02f) {
                    chapterTitle(g, font, w, h, chapter, a);
                }
            }
            if (notice != null && now < noticeUntil) {
                int ow = font.width(notice);
                // Colour alternates every 350 ms between bright and dark red.
                boolean blink = (now / 350L & 1) == 0;
                g.pose().pushMatrix();
                g.pose().translate(w / 2f, h / 3f);
                g.pose().scale(1.6f, 1.6f);
                g.text(font, notice, -ow / 2, -4, blink ? 0xffe04040 : 0xff802020, true);
                g.pose().popMatrix();
            }
        }

        switch (stage) {
            case 1, 4 -> {
                float t = (now - stageStart) / 1000f;
                boolean faint = stage == 4;
                // Stage 1 bands grow from 60 px by 5 per second up to 110; stage 4 bands start at
                // 110 and grow by 25 per second up to 220.
                int band = (int) (faint
                        ? Mth.clamp(110f + t * 25f, 0, 220)
                        : Mth.clamp(60f + t * 5f, 0, 110));
                // Edge alpha is a fixed 180 in stage 4; in stage 1 it is 120 + 6 per second,
                // capped at 200.
                int gradientStart = Mth.clamp((int) (120f + (faint ? 60f : t * 6f)), 0, 200) << 24 | 0x5a0000;
                g.fillGradient(0, 0, w, band, gradientStart, 0x5a0000);
                g.fillGradient(0, h - band, w, h, 0x5a0000, gradientStart);
                // Side strips 4 px wide fade from the edge alpha at the border to nearly 0 at the
                // band's inner edge.
                for (int c = 0; c < band; c += 4) {
                    int v = (int) ((1f - (float) c / band) * (gradientStart >>> 24 & 0xff));
                    g.fill(c, 0, c + 4, h, v << 24 | 0x5a0000);
                    g.fill(w - c - 4, 0, w - c, h, v << 24 | 0x5a0000);
                }
                // Stage 4 moves from dragFrom to opaque over 4.2 s; for example dragFrom 62.6 at t
                // = 2.1 gives 62.6 + 192.4 * 0.5 ≈ 158.
                int dark = (int) (faint
                        ? Mth.clamp(dragFrom + (255f - dragFrom)
                                * Mth.clamp(t / 4.2f, 0f, 1f), 0, 255)
                        : Mth.clamp(knockoutDark(t), 0, 255));
                g.fill(0, 0, w, h, dark << 24);
            }
            case 2 -> {
                g.fill(0, 0, w, h, 0xff000000);
                float t = (now - stageStart) / 1000f;
                // The title is hidden for 1.5 s, then fades in linearly to full at 3 s; t = 2.25
                // gives 0.5.
                float a = t < 1.5f ? 0f : t < 3.0f ? (t - 1.5f) / 1.5f : 1f;
                if (a > 0.02f) {
                    title(g, font, w, h, a);
                }
            }
            case 3 -> {
                if (wakeUp) {
                    wakeUp(g, font, w, h);
                } else {
                    // Stays fully black until tick() starts the fade, then clears over 3.5 s and
                    // drops the stage to 0 on the frame darkness reaches 0.
                    float dark = fadeInStart < 0 ? 1f
                            : 1f - Mth.clamp((now() - fadeInStart) / 1000f / 3.5f, 0f, 1f);
                    if (dark <= 0.0f) {
                        stage = 0;
                    }
                    if (dark > 0.0f) {
                        g.fill(0, 0, w, h, (int) (dark * 255) << 24);
                        // The title fades faster than the black: dark * 1.4 - 0.2 reaches 0 at a
                        // darkness of about 0.14.
                        title(g, font, w, h, Mth.clamp(dark * 1.4f - 0.2f, 0f, 1f));
                    }
                }
            }
            default -> {
            }
        }

        // The town fade covers everything drawn before it, except in stage 2, which is already
        // black.
        int muffle = QuietReloadOverlay.townFade(now);
        if (muffle > 0 && stage != 2) {
            g.fill(0, 0, w, h, muffle << 24);
        }
    }

    /**
     * Called from the reload overlay, which paints black on top of the GUI, so the stage 2 title
     * stays visible during the reload with the same timing as in render().
     */
    static void overReload(GuiGraphicsExtractor g) {
        if (stage != 2) return;
        float t = (now() - stageStart) / 1000f;
        float a = t < 1.5f ? 0f : t < 3.0f ? (t - 1.5f) / 1.5f : 1f;
        if (a > 0.02f) {
            title(g, Minecraft.getInstance().font, g.guiWidth(), g.guiHeight(), a);
        }
    }

    /**
     * Before the fade starts the screen is black with the title. After 6.5 s the stage returns to
     * 0 and the wake-up flag is cleared.
     */
    private static void wakeUp(GuiGraphicsExtractor g, Font font, int w, int h) {
        if (fadeInStart < 0) {
            g.fill(0, 0, w, h, 0xff000000);
            title(g, font, w, h, 1f);
            return;
        }
        float t = (now() - fadeInStart) / 1000f;
        if (t > 6.5f) {
            stage = 0;
            wakeUp = false;
            return;
        }
        float open = lids(t);
        // The sky tint holds at alpha 150 for the first second, then falls to 0 at 5.5 s.
        float fadeSky = Mth.clamp(1f - (t - 1f) / 4.5f, 0f, 1f);
        int dark = (int) (fadeSky * 150);
        if (dark > 0) {
            g.fill(0, 0, w, h, dark << 24);
        }
        // eye is how far each lid reaches from its screen edge: h/2 + 24 when shut, so the lids
        // overlap, and 0 when open, where the clamps push them off screen. Each lid ends in a 26
        // px soft gradient.
        int eye = (int) ((1f - open) * (h / 2f + 24));
        int blink = 26;
        g.fill(0, 0, w, Math.max(0, eye - blink), 0xff000000);
        g.fillGradient(0, Math.max(0, eye - blink), w, Math.max(0, eye), 0xff000000, 0x00000000);
        g.fill(0, Math.min(h, h - eye + blink), w, h, 0xff000000);
        g.fillGradient(0, Math.min(h, h - eye), w, Math.min(h, h - eye + blink),
                0x00000000, 0xff000000);
        if (t < 1.2f) {
            title(g, font, w, h, 1f - t / 1.2f);
        }
    }

    // Keyframes {seconds, openness}, eased with smoothstep between neighbours.
    static float lids(float t) {
        // Keyframe times must ascend. For example t = 1.3 lies between 1.0 and 1.6, so u = 0.5,
        // which smoothsteps to 0.5 and gives 0.175.
        float[][] k = {
                {0.0f, 0.0f}, {1.0f, 0.0f}, {1.6f, 0.35f}, {2.0f, 0.02f},
                {2.8f, 0.70f}, {3.1f, 0.25f}, {4.6f, 1.00f}};
        if (t >= k[k.length - 1][0]) {
            return 1.0f;
        }
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i][0]) {
                float u = (t - k[i - 1][0]) / (k[i][0] - k[i - 1][0]);
                u = u * u * (3 - 2 * u);
                return k[i - 1][1] + (k[i][1] - k[i - 1][1]) * u;
        }
    }
        return 1.0f;
    }

    static final long KNOCKOUT_TURN_MS = 1200L;
    static final long CHAPTER_IN_MS = 800L;
    static final long CHAPTER_HOLD_MS = 2600L;
    static final long CHAPTER_OUT_MS = 1200L;
    static final int OBJECTIVE_TOP = 24;
    static final int BOTTOM_LINE = 96;

    /**
     * 800 ms linear fade-in, 2600 ms hold, then a 1200 ms fade-out, 4600 ms in all; since = 4000
     * gives out = 600 and alpha 0.5.
     */
    static float chapterAlpha(long since) {
        if (since < 0) {
            return 0.0f;
        }
        if (since < CHAPTER_IN_MS) {
            return since / (float) CHAPTER_IN_MS;
        }
        long out = since - CHAPTER_IN_MS - CHAPTER_HOLD_MS;
        return out < 0 ? 1.0f : Math.max(0.0f, 1.0f - out / (float) CHAPTER_OUT_MS);
    }

    private static void chapterTitle(GuiGraphicsExtractor g, Font font, int w, int h,
                                     Component text, float fade) {
        int a = Mth.clamp((int) (fade * 255), 4, 255);
        int width = font.width(text);
        g.pose().pushMatrix();
        g.pose().translate(w / 2f, h / 3f);
        g.pose().scale(3.0f, 3.0f);
        g.text(font, text, -width / 2, -4, a << 24 | 0xe8e2d6, true);
        g.pose().popMatrix();
        // The text is drawn at 3x scale, so a rule reaching 1.5 text widths each side of centre
        // matches the title's width on screen.
        int rule = (int) (width * 1.5f);
        int ruleAlpha = Mth.clamp((int) (fade * 160), 4, 160);
        g.fill(w / 2 - rule, h / 3 + 12, w / 2 + rule, h / 3 + 13, ruleAlpha << 24 | 0xb43c3c);
    }

    /**
     * Same fixed translation key every time, centred on the screen at 3x scale.
     */
    private static void title(GuiGraphicsExtractor g, Font font, int w, int h, float fade) {
        Component msg = Component.translatable("b7_prologue.title.later");
        int a = Mth.clamp((int) (fade * 255), 4, 255);
        g.pose().pushMatrix();
        g.pose().translate(w / 2f, h / 2f);
        g.pose().scale(3.0f, 3.0f);
        g.text(font, msg, -font.width(msg) / 2, -4, a << 24 | 0xe8e2d6, false);
        g.pose().popMatrix();
    }
}
