/*
 * Runs a per-player scripted scene on the server, keyed by a phase stored in PrologueData. onLogin
 * and choose move a player out of NONE or CHOICE_PENDING, and start stashes the inventory and
 * teleports the player into the town dimension. After that, tick sends each active player to one
 * step method per phase, and each step advances the phase once its trigger is met. Lasting
 * progress (phase, flag bits, stash, saved game mode, choice token) lives in PrologueData entries
 * and is marked with data.changed after each edit, while tick counters live in the in-memory RUNS
 * map and start from zero again after a relogin or restart. finish restores the player and then
 * either wakes them in the Overworld station or sends them to spawn; standUp then ends the scene
 * as DONE.
 */
package com.ixnovik.prologue.game;

import com.ixnovik.prologue.DtcPrologue;
import com.ixnovik.prologue.net.PrologueChoiceOfferPayload;
import com.ixnovik.prologue.net.PrologueCinematicPayload;
import com.ixnovik.prologue.net.PrologueHudPayload;
import com.ixnovik.prologue.town.Townsfolk;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Server-side driver of the prologue scene. Each player's stored phase
 * moves through these stages:
 *
 * <pre>
 * TOWN      the street, scan hint and radio call
 * HOUSE     the door has locked behind the player
 * LAB       security door, sleepers and the floor collapse
 * SEWER     infection and the zombie chase through the drain
 * CAUGHT    the player is knocked out and the lab crew arrives
 * BLACKOUT  cinematic overlay before the return
 * WAKE      lying in the station before standing up
 * DONE      the scene is over
 * </pre>
 */
public final class PrologueDirector {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The scene dimension. */
    public static final ResourceKey<Level> TOWN = ResourceKey.create(
            Registries.DIMENSION, DtcPrologue.id("town"));
    /** Tag identifying prologue zombies and books. */
    public static final String TAG = "b7_prologue";
    /** Sleeper tag; zombies carrying it are treated like prologue zombies. */
    public static final String SLEEPER_TAG = "dtc_exploration_sleeper";

    /**
     * Fixed modifier ids added by knockout and removed by cleanup. Because the id is reused,
     * addOrReplacePermanentModifier replaces an earlier freeze instead of stacking a second one.
     */
    private static final Identifier FREEZE = DtcPrologue.id("caught_freeze");
    private static final Identifier FREEZE_JUMP = DtcPrologue.id("caught_freeze_jump");
    /** Speed modifier applied to chasing zombies. */
    private static final Identifier CHASE = DtcPrologue.id("chase_speed");
    /** The core mod's food poisoning effect. */
    private static final Identifier INFECTION = Identifier.fromNamespaceAndPath("b7_core", "food_poisoning");
    private static final Identifier SENSE_KEY = Identifier.fromNamespaceAndPath("b7_survival", "survivor_sense");

    /**
     * Timings are in server ticks, at 20 per second. The lab crew starts at phaseTicks 100 of
     * CAUGHT, and CAUGHT ends after 800 ticks (40 seconds) at the latest even if the crew has not
     * completed.
     */
    private static final int CREW_AT = 100;
    private static final int CAUGHT_MAX = 800;
    /**
     * Blackout bounds handed to PrologueRules.blackoutOver: at least 110 ticks, and up to 110 +
     * 600 = 710 ticks while the client has not reported ready.
     */
    private static final int BLACKOUT_TICKS = 110;
    private static final int READY_WAIT = 600;
    /**
     * WAKE lasts 150 ticks (7.5 seconds) before standUp. While the station state is 1, blackout
     * keeps waiting until phaseTicks reaches 110 + 1800 = 1910, then cancels the station.
     */
    private static final int WAKE_TICKS = 150;
    private static final int STATION_WAIT = 1800;

    /** Ticks between a landed strike and the knockout. */
    static final int STRIKE_DELAY = 6;

    /**
     * Per-player runtime counters keyed by UUID. Entries are created by start, restart, finish or
     * lazily in tick, and removed by onLogout, finish and standUp. Losing one only resets
     * counters, because the phase itself is kept in PrologueData.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /** Whether the town has been prepared since the server started. */
    private static boolean townPrepared;

    private PrologueDirector() {
    }

    /**
     * Lets PrologueRules map the stored world decision for a freshly created world. The decision
     * is written and logged only when the mapped value differs, so repeated calls leave data
     * untouched.
     */
    public static void onWorldCreated(MinecraftServer server) {
        PrologueData data = PrologueData.get(server);
        int created = PrologueRules.onWorldCreated(data.worldDecision());
        if (created != data.worldDecision()) {
            data.setWorldDecision(created);
            LOGGER.info("DTC Prologue: new world created with the prologue installed - it may play the prologue once");
        }
    }

    /**
     * At server start PrologueRules.decideAtStart may rewrite the stored decision. As with
     * onWorldCreated, a change is persisted and logged only when the value actually differs.
     */
    public static void onServerStarted(MinecraftServer server) {
        PrologueData data = PrologueData.get(server);
        int decided = PrologueRules.decideAtStart(data.worldDecision());
        if (decided != data.worldDecision()) {
            data.setWorldDecision(decided);
            LOGGER.info("DTC Prologue: this world was not created with the prologue installed - no prologue here");
        }
    }

    /**
     * Passes the host kind (dedicated, singleplayer, opened to LAN) to PrologueRules, which alone
     * decides whether this host may run the scene.
     */
    static boolean hostAllows(MinecraftServer server) {
        return PrologueRules.hostAllows(
                server.isDedicatedServer(), server.isSingleplayer(), server.isPublished());
    }

    /**
     * Clears all runtime state. The next server start in the same process then rebuilds Run
     * objects and prepares the town again instead of trusting stale static values.
     */
    public static void onServerStopped() {
        RUNS.clear();
        townPrepared = false;
        Station.onServerStopped();
        Landing.clear();
    }

    /** The prologue dimension, or {@code null} when it does not exist. */
    public static @Nullable ServerLevel town(MinecraftServer server) {
        return server.getLevel(TOWN);
    }

    /**
     * Login: offer the prologue, resume it, or end it, depending on the
     * stored phase.
     */
    public static void onLogin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerLevel town = town(server);
        // Without the scene dimension nothing can be offered or resumed, so only an empty offer is
        // sent.
        if (town == null) {
            send(player, new PrologueChoiceOfferPayload(false, ""));
            return;
        }
        PrologueData data = PrologueData.get(server);
        boolean known = data.known(player.getUUID());
        PrologueData.Entry entry = data.entry(player.getUUID());
        boolean allowedByHost = hostAllows(server);
        // A pending choice survives relogin. The stored token is resent and a new one is made only
        // when it is empty, so a reply to the earlier offer still matches in choose.
        if (entry.phase == PrologueData.Phase.CHOICE_PENDING) {
            if (allowedByHost && PrologueConfig.ENABLED.get()) {
                if (entry.choiceToken.isEmpty()) {
                    entry.choiceToken = UUID.randomUUID().toString();
                    data.changed();
                }
                send(player, new PrologueChoiceOfferPayload(true, entry.choiceToken));
            } else {
                entry.phase = PrologueData.Phase.SKIPPED;
                entry.choiceToken = "";
                data.changed();
                send(player, new PrologueChoiceOfferPayload(false, ""));
            }
            return;
        }
        // A return that failed earlier is retried on every login. Offer, cinematic and HUD are
        // reset first, then toOverworldSpawn tries to land the player and stores the outcome.
        if (entry.phase == PrologueData.Phase.RETURN_PENDING) {
            send(player, new PrologueChoiceOfferPayload(false, ""));
            send(player, new PrologueCinematicPayload(0, 0, 0, 0));
            send(player, new PrologueHudPayload(0, "", "", 0));
            toOverworldSpawn(player);
            return;
        }
        // First login with this entry decides once whether to offer. Play time is counted in
        // ticks, so a player with under 100 ticks (5 seconds) counts as new.
        if (entry.phase == PrologueData.Phase.NONE) {
            boolean newbie = player.getStats()
                    .getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) < 100;
            boolean unprepared = !data.prepared();
            boolean offer = PrologueRules.shouldStart(data.worldDecision(), allowedByHost, known,
                    newbie, unprepared, PrologueConfig.ENABLED.get());
            // The world decision may be rewritten after this first login; it is saved only when
            // afterFirstLogin returns a different value.
            int afterFirst = PrologueRules.afterFirstLogin(data.worldDecision());
            if (afterFirst != data.worldDecision()) {
                data.setWorldDecision(afterFirst);
            }
            if (offer) {
                entry.phase = PrologueData.Phase.CHOICE_PENDING;
                entry.choiceToken = UUID.randomUUID().toString();
                data.changed();
                send(player, new PrologueChoiceOfferPayload(true, entry.choiceToken));
            } else {
                entry.phase = PrologueData.Phase.SKIPPED;
                data.changed();
                send(player, new PrologueChoiceOfferPayload(false, ""));
            }
            return;
        }
        // Every phase from here on withdraws the opening offer before handling resume or return.
        send(player, new PrologueChoiceOfferPayload(false, ""));
        // A half-played scene on a host that may not resume it is ended. WAKE players are already
        // in the station and just stand up; any other phase is finished without a station wake.
        if (entry.phase.active() && !PrologueRules.mayResume(allowedByHost)) {
            LOGGER.info("DTC Prologue: {} left the prologue half-way; this host does not run it, ending it",
                    player.getScoreboardName());
            Station.cancel(server);
            if (entry.phase == PrologueData.Phase.WAKE) {
                standUp(player, data, entry);
            } else {
                finish(player, data, entry, false);
            }
            return;
        }
        if (entry.phase == PrologueData.Phase.WAKE) {
            standUp(player, data, entry);
        } else if (entry.phase == PrologueData.Phase.BLACKOUT
                || entry.phase == PrologueData.Phase.CAUGHT) {
            // The player left during the knockout or blackout: end the scene.
            send(player, new PrologueCinematicPayload(2, 0, 0, 0));
            // A station still in state 1 is cancelled before finish, as in blackout after the wait
            // runs out.
            if (PrologueData.get(server).stationState() == 1) {
                Station.cancel(server);
            }
            finish(player, data, entry, true);
        } else if (entry.phase.active()) {
            // Resuming TOWN through SEWER: prepareTown runs first because townPrepared resets each
            // server start. A player outside the town is put back at its spawn, and the objective
            // is resent. Run counters start fresh through tick.
            prepareTown(server, town, data);
            if (player.level() != town) {
                Vec3 spawn = PrologueMeta.get().spawn;
                player.teleportTo(town, spawn.x, spawn.y, spawn.z, Set.of(),
                        PrologueMeta.get().spawnYaw, 0, true);
            }
            resendHud(player, entry);
        } else {
            // Not in an active phase: a player still inside the town dimension is sent to the
            // Overworld spawn.
            if (player.level() == town) {
                toOverworldSpawn(player);
            }
            // Bit 128 (0x80) is set by standUp and cleared by leftStation or toOverworldSpawn;
            // while set, the post-scene objective is shown again after relogin.
            if (entry.has(128)) {
                send(player, new PrologueHudPayload(0,
                        "b7_prologue.objective.find_out", "", 0));
            }
        }
    }

    /** The client reports that it is ready for the blackout to end. */
    public static void clientReady(ServerPlayer player) {
        // Ignored when the player has no Run, for example when the report arrives outside an
        // active phase.
        Run run = RUNS.get(player.getUUID());
        if (run != null) {
            run.clientReady = true;
        }
    }

    /** Answer to the opening offer. */
    public static void choose(ServerPlayer player, String token, boolean accept) {
        MinecraftServer server = player.level().getServer();
        PrologueData data = PrologueData.get(server);
        PrologueData.Entry entry = data.entry(player.getUUID());
        // Replies whose phase or token do not pass PrologueRules.choiceMatches change nothing, so
        // a repeated or outdated answer is dropped.
        if (!PrologueRules.choiceMatches(entry.phase, entry.choiceToken, token)) {
            return;
        }
        // Host and config are checked again because they may have changed between the offer and
        // the answer.
        if (!hostAllows(server) || !PrologueConfig.ENABLED.get()) {
            entry.phase = PrologueData.Phase.SKIPPED;
            entry.choiceToken = "";
            data.changed();
            send(player, new PrologueChoiceOfferPayload(false, ""));
            return;
        }
        if (!accept) {
            entry.phase = PrologueData.Phase.SKIPPED;
            entry.choiceToken = "";
            data.changed();
            send(player, new PrologueChoiceOfferPayload(false, ""));
            return;
        }
        // start can return without changing the phase (no dimension, or no landing spot). The
        // phase then stays CHOICE_PENDING and the same token is offered again so the player can
        // answer later.
        start(player, data, entry);
        if (entry.phase != PrologueData.Phase.TOWN) {
            send(player, new PrologueChoiceOfferPayload(true, entry.choiceToken));
        }
    }

    public static void onLogout(ServerPlayer player) {
        // The stored phase is kept so onLogin can resume or end the scene. The held Overworld
        // ticket is released so spawn chunks are not kept loaded for an absent player.
        Run run = RUNS.remove(player.getUUID());
        if (run != null && run.ticketHeld) {
            releaseTicket(player.level().getServer(), run);
        }
        Landing.forget(player.getUUID());
    }

    // ----- start -----

    public static void start(ServerPlayer player, PrologueData data, PrologueData.Entry entry) {
        MinecraftServer server = player.level().getServer();
        ServerLevel town = town(server);
        // Nothing is stashed or changed when the dimension is missing, so the caller sees the
        // phase unchanged.
        if (town == null) {
            return;
        }
        // Refuse to start when there is no safe spot to return to.
        ServerLevel landing = server.overworld();
        // The scene is refused up front if Landing.safeSpot finds no spot at the Overworld respawn
        // position, because finish and toOverworldSpawn must land the player there later.
        if (Landing.safeSpot(landing, landing.getLevelData().getRespawnData().pos()) == null) {
            player.sendSystemMessage(Component.translatable("b7_prologue.return.start_unavailable"));
            return;
        }
        // Every slot up to getContainerSize is copied into the stash and then emptied. The stash
        // list keeps slot order so finish can put items back slot by slot.
        Inventory inventory = player.getInventory();
        List<ItemStack> stash = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            stash.add(inventory.getItem(i).copy());
            inventory.setItem(i, ItemStack.EMPTY);
        }
        entry.stash = stash;
        entry.phase = PrologueData.Phase.TOWN;
        entry.choiceToken = "";
        // Flags restart at 0 so every one-shot hint and lock replays. The current game mode name
        // is saved so finish can restore it.
        entry.flags = 0;
        entry.mode = player.gameMode.getGameModeForPlayer().getName();
        data.changed();
        prepareTown(server, town, data);
        Station.request(server);
        // PrologueRules.forcesAdventure decides from the new phase and the saved mode whether to
        // switch to adventure now; keepAdventure repeats the check every tick.
        if (PrologueRules.forcesAdventure(entry.phase, entry.mode)) {
            player.setGameMode(GameType.ADVENTURE);
        }
        PrologueMeta meta = PrologueMeta.get();
        player.teleportTo(town, meta.spawn.x, meta.spawn.y, meta.spawn.z, Set.of(),
                meta.spawnYaw, 0, true);
        // Full health and food so the sewer cap and damage floor start from a known state.
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        // A fresh Run replaces any leftover counters, such as a collapse timer or held ticket
        // flag, from an earlier attempt.
        RUNS.put(player.getUUID(), new Run());
        send(player, new PrologueCinematicPayload(0, 0, 0, 0));
        send(player, new PrologueChoiceOfferPayload(false, ""));
        send(player, new PrologueHudPayload(4, "b7_prologue.title.prologue", "", 0));
        send(player, new PrologueHudPayload(0, "b7_prologue.objective.start", "", 0));
        LOGGER.info("DTC Prologue: {} starts the prologue", player.getScoreboardName());
    }

    /** Registers the sleeper POI and, once per world, places the two books. */
    static void prepareTown(MinecraftServer server, ServerLevel town, PrologueData data) {
        // townPrepared makes this run once per server start. The optional POI registration
        // therefore repeats on each start, while the books are placed only once per world through
        // data.prepared.
        if (townPrepared) {
            return;
        }
        townPrepared = true;
        PrologueMeta meta = PrologueMeta.get();
        // Optional integration; any failure leaves the lab's own fallback in charge.
        try {
            if (ModList.get().isLoaded("b7_settlements")) {
                SettlementsBridge.register(server, meta, TOWN.identifier().toString());
            }
        } catch (Throwable warning) {
            LOGGER.warn("DTC Prologue: sleeper POI not registered ({}), the lab uses its own fallback",
                    warning.toString());
        }
        if (data.prepared()) {
            return;
        }
        // Loads the chunk holding the police note (radius 1) before the two book entities are
        // added there.
        town.getChunkSource().addTicketWithRadius(TicketType.PORTAL,
                ChunkPos.containing(BlockPos.containing(meta.policeNote)), 1);
        spawnBook(town, meta.policeNote, "police_note");
        spawnBook(town, meta.report, "lab_report");
        data.markPrepared();
    }

    private static void spawnBook(ServerLevel town, Vec3 spot, String key) {
        ItemStack book = PrologueBooks.book(key);
        // Zero velocity keeps the book at its spot. Unlimited lifetime stops it from despawning, a
        // 10-tick pickup delay applies, and TAG marks it as a scene item.
        ItemEntity item = new ItemEntity(town, spot.x, spot.y, spot.z, book, 0, 0, 0);
        item.setUnlimitedLifetime();
        item.setPickUpDelay(10);
        item.addTag(TAG);
        town.addFreshEntity(item);
    }

    // ----- tick -----

    public static void tick(MinecraftServer server) {
        ServerLevel town = town(server);
        if (town == null) {
            return;
        }
        PrologueData data = PrologueData.get(server);
        // First pass over all players: anyInScene counts any in-scene phase in any dimension,
        // while watchers only holds those standing in the town.
        boolean anyInScene = false;
        List<ServerPlayer> watchers = new ArrayList<>();
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (data.entry(candidate.getUUID()).phase.inScene()) {
                anyInScene = true;
                if (candidate.level() == town) {
                    watchers.add(candidate);
                }
            }
        }
        Residents.tick(town, watchers, data, server.getTickCount());
        Station.tick(server, anyInScene);
        Landing.tick(server);

        // Second pass drives each player's phase step. A failure in one player's step is logged
        // and the loop moves on.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PrologueData.Entry entry = data.entry(player.getUUID());
            // Finished players are only checked while bit 128 is set, once every 20 ticks, to see
            // whether they left the station area.
            if (!entry.phase.active()) {
                if (entry.has(128)) {
                    if (server.getTickCount() % 20 == 0) {
                        leftStation(player, data, entry);
                    }
                }
                continue;
            }
            // Run is created lazily, so after relogin or restart an active player continues with
            // counters at zero.
            Run run = RUNS.computeIfAbsent(player.getUUID(), uuid -> new Run());
            run.phaseTicks++;
            // Game mode is enforced every tick, even in phases where the player is outside the
            // town.
            keepAdventure(player, data, entry);
            // Refresh the held Overworld ticket.
            if (run.ticketHeld && run.phaseTicks % 100 == 0) {
                server.overworld().getChunkSource().addTicketWithRadius(
                        TicketType.PORTAL, run.ticket, 3);
            }
            // Only blackout and wake run outside the scene dimension.
            if (player.level() != town && entry.phase != PrologueData.Phase.BLACKOUT
                    && entry.phase != PrologueData.Phase.WAKE) {
                continue;
            }
            // A failing step must not break the tick for the other players.
            try {
                switch (entry.phase) {
                    case TOWN -> town(player, town, data, entry, run);
                    case HOUSE -> house(player, town, data, entry, run);
                    case LAB -> lab(player, town, data, entry, run);
                    case SEWER -> sewer(player, town, data, entry, run);
                    case CAUGHT -> caught(player, town, data, entry, run);
                    case BLACKOUT -> blackout(player, data, entry, run);
                    case WAKE -> wake(player, data, entry, run);
                    default -> { }
                }
            } catch (RuntimeException failure) {
                LOGGER.error("DTC Prologue: scene step {} failed for {}",
                        entry.phase, player.getScoreboardName(), failure);
            }
        }
    }

    /** Puts the player back into adventure mode while the scene requires it. */
    private static void keepAdventure(ServerPlayer player, PrologueData data, PrologueData.Entry entry) {
        // When the scene forces adventure, the mode the player switched to is recorded through
        // requestedMode so finish restores that choice. Adventure is then forced again and a hint
        // shown for 120 ticks.
        String actual = player.gameMode.getGameModeForPlayer().getName();
        if (PrologueRules.forcesAdventure(entry.phase, actual)) {
            entry.mode = PrologueRules.requestedMode(entry.mode, actual);
            data.changed();
            player.setGameMode(GameType.ADVENTURE);
            send(player, new PrologueHudPayload(1, "b7_prologue.hint.mode", "", 120));
        }
    }

    /**
     * Central phase change: resets phaseTicks and saves. Counters tied to one phase, such as
     * labTicks and sewerTicks, are reset by the caller.
     */
    private static void phase(PrologueData data, PrologueData.Entry entry, Run run,
            PrologueData.Phase next) {
        entry.phase = next;
        run.phaseTicks = 0;
        data.changed();
    }

    // ----- town -----

    private static void town(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run) {
        PrologueMeta meta = PrologueMeta.get();
        BlockPos feet = player.blockPosition();
        // Scan hint, shown once on entering the tutorial zone.
        if (!entry.has(1) && meta.tutorialZone.contains(feet)) {
            entry.flags |= 1;
            data.changed();
            run.sinceScanHint = 0;
            send(player, new PrologueHudPayload(1, "b7_prologue.hint.scan",
                    "key.b7_survival.survivor_sense", 200));
        } else if (run.sinceScanHint >= 0) {
            run.sinceScanHint++;
        }
        // The radio call, once.
        if (!entry.has(2)
                && PrologueRules.radioCallDue(meta.radioZone.contains(feet), run.sinceScanHint)) {
            entry.flags |= 2;
            data.changed();
            send(player, new PrologueHudPayload(2, "b7_prologue.radio.1", "", 90));
            send(player, new PrologueHudPayload(0,
                    "b7_prologue.objective.follow_blood", "", 0));
        }
        // Static from the radio while the player is nearby.
        if (run.phaseTicks % 160 == 1 && player.blockPosition().closerThan(meta.radio, 48.0D)) {
            town.playSound(null, meta.radio, DtcPrologue.RADIO_STATIC.get(),
                    SoundSource.BLOCKS, 0.9F, 1.0F);
        }
        // safety returns a player who left the town area to the last recorded spot. door then runs
        // the pressure-plate logic with openTown true.
        safety(player, town, run, meta);
        door(player, town, meta, run, true);
        // Once the player is inside the hall and the doorway is clear, the door locks.
        if (meta.hall.encloses(player.getBoundingBox())
                && doorwayFree(town, meta)) {
            setDoor(town, meta.door, false, true);
            lamp(town, meta.lockLight, true);
            town.playSound(null, meta.door, SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.4F, 0.7F);
            town.playSound(null, meta.door, SoundEvents.PISTON_CONTRACT,
                    SoundSource.BLOCKS, 1.0F, 0.6F);
            town.playSound(null, meta.door, SoundEvents.ANVIL_LAND,
                    SoundSource.BLOCKS, 0.5F, 0.5F);
            send(player, new PrologueHudPayload(3, "b7_prologue.notice.locked", "", 80));
            send(player, new PrologueHudPayload(0,
                    "b7_prologue.objective.find_exit", "", 0));
            phase(data, entry, run, PrologueData.Phase.HOUSE);
        }
    }

    // ----- house -----

    private static void house(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run) {
        PrologueMeta meta = PrologueMeta.get();
        // Keeps the town door shut every tick without sound (moved false); setDoor returns at once
        // when it is already closed.
        setDoor(town, meta.door, false, false);
        // Second scan hint, shown once.
        if (run.phaseTicks == 500 && !entry.has(4)) {
            entry.flags |= 4;
            data.changed();
            send(player, new PrologueHudPayload(1, "b7_prologue.hint.scan_again",
                    "key.b7_survival.survivor_sense", 160));
        }
        // Reaching the lab box moves on to LAB. labTicks is reset because the lab logic times
        // itself from this point.
        if (meta.lab.contains(player.blockPosition())) {
            phase(data, entry, run, PrologueData.Phase.LAB);
            run.labTicks = 0;
        }
    }

    // ----- lab -----

    private static void lab(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run) {
        PrologueMeta meta = PrologueMeta.get();
        // The town door stays shut in LAB as well.
        setDoor(town, meta.door, false, false);
        run.labTicks++;
        // Bit 64 (0x40) records that the security door has locked. Before that the lock waits for
        // an empty doorway and more than 10 lab ticks, so it never closes on the player's first
        // half second.
        if (!entry.has(64)) {
            // The security door locks once nothing living stands in it.
            AABB beam = new AABB(meta.securityDoor).expandTowards(0, 1, 0);
            if (town.getEntitiesOfClass(LivingEntity.class, beam).isEmpty()
                    && run.labTicks > 10) {
                setDoor(town, meta.securityDoor, false, true);
                lamp(town, meta.securityLight, true);
                town.playSound(null, meta.securityDoor, SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 1.4F, 0.6F);
                town.playSound(null, meta.securityDoor, SoundEvents.PISTON_CONTRACT,
                        SoundSource.BLOCKS, 1.0F, 0.5F);
                send(player, new PrologueHudPayload(3, "b7_prologue.notice.locked", "", 60));
                send(player, new PrologueHudPayload(0, "b7_prologue.objective.run", "", 0));
                entry.flags |= 0x40;
                data.changed();
            }
        } else {
            // Once locked, the security door is held shut silently every tick.
            setDoor(town, meta.securityDoor, false, false);
        }
        // Fallback: spawn the sleepers if no prologue zombie is around.
        if (run.labTicks == 60 && !run.fallbackSpawned
                && zombies(town, player, 40.0D).isEmpty()) {
            run.fallbackSpawned = true;
            for (PrologueMeta.Sleeper sleeper : meta.sleepers) {
                spawnZombie(town, Vec3.atBottomCenterOf(sleeper.pos()), sleeper.yaw());
            }
        }
        // Entering the corridor starts the floor collapse countdown.
        if (run.collapseTimer < 0 && meta.corridor.contains(player.blockPosition())) {
            run.collapseTimer = 12;
            town.playSound(null, meta.collapse.center(),
                    DtcPrologue.FLOOR_BREAK.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // The pre-decrement reaches 0 once, so collapse runs once. The timer then stays at 0,
        // which neither branch fires on again.
        if (run.collapseTimer > 0 && --run.collapseTimer == 0) {
            collapse(town, meta);
        }
        // Falling below the collapse box starts the sewer. The Overworld spawn ticket is taken now
        // so the return chunks are loaded long before finish.
        if (player.getY() < meta.collapse.y0()) {
            phase(data, entry, run, PrologueData.Phase.SEWER);
            run.sewerTicks = 0;
            holdTicket(player.level().getServer(), run);
        }
    }

    /**
     * Clears the collapse box: top-layer blocks in a checkerboard pattern
     * fall as falling blocks, everything else is removed; each broken
     * block emits particles.
     */
    private static void collapse(ServerLevel town, PrologueMeta meta) {
        // Each column is walked from the top layer down, and air is skipped.
        PrologueMeta.Box box = meta.collapse;
        for (int x = box.x0(); x <= box.x1(); x++) {
            for (int z = box.z0(); z <= box.z1(); z++) {
                for (int y = box.y1(); y >= box.y0(); y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = town.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // Only the top layer falls, and only where x + z is even, for example (3,5)
                    // with sum 8 falls while (3,4) with sum 7 is removed. Flag 3 updates
                    // neighbours and clients.
                    if (y == box.y1() && ((x + z) & 1) == 0) {
                        FallingBlockEntity.fall(town, pos, state);
                    } else {
                        town.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                    // Six block particles per broken block, using the state read before the break.
                    town.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            x + 0.5D, y + 0.5D, z + 0.5D, 6, 0.4D, 0.3D, 0.4D, 0.05D);
                }
            }
        }
    }

    private static void sewer(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run) {
        PrologueMeta meta = PrologueMeta.get();
        // sewerTicks counts from the landing in SEWER and drives every timer below.
        run.sewerTicks++;
        // Infection once, on landing on the sewer floor.
        if (!entry.has(8)
                && player.getY() < meta.sewerFloor + 3 && player.onGround()) {
            entry.flags |= 8;
            data.changed();
            town.playSound(null, player.blockPosition(), DtcPrologue.FLOOR_IMPACT.get(),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            infect(player);
        }
        // Food is capped at 6 after a while in the sewer.
        if (run.sewerTicks > 240) {
            player.getFoodData().setFoodLevel(
                    Math.min(player.getFoodData().getFoodLevel(), 6));
        }
        // Slowness grows stronger the longer the player stays.
        int depth = run.sewerTicks > 1000 ? 2 : run.sewerTicks > 560 ? 1 : run.sewerTicks > 280 ? 0 : -1;
        if (depth >= 0 && run.sewerTicks % 20 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, depth, false, false, true));
        }
        // strikeTicks ≥ 0 means a blow landed. Six ticks later knockout switches the phase to
        // CAUGHT, so this step stops running.
        if (run.strikeTicks >= 0) {
            if (++run.strikeTicks >= STRIKE_DELAY) {
                knockout(player, town, data, entry, run, meta);
            }
        } else {
            // The chase is re-steered every 10 ticks.
            if (run.sewerTicks % 10 == 0) {
                chase(player, town, meta);
            }
            // squared block distance of at most 4 means within 2 blocks of the stair top, and the
            // player must be no more than half a block below its level.
            boolean stairTop = player.blockPosition().distSqr(meta.stairTop) <= 4.0
                    && player.getY() >= meta.stairTop.getY() - 0.5;
            // In the catch zone or at the stair top a strike is tried each tick. A landed one
            // starts the 6-tick delay and returns, skipping the time limit check.
            if (meta.catchZone.contains(player.blockPosition()) || stairTop) {
                if (strike(player, town)) {
                    run.strikeTicks = 0;
                    return;
                }
                // No zombie nearby: bring one up behind the player.
                if (run.sewerTicks % 20 == 0
                        && zombies(town, player, 64.0D).isEmpty()) {
                    bringUp(player, town, meta);
                }
            }
            // Time limit: knock the player out anyway.
            if (run.sewerTicks > 7_200) {
                knockout(player, town, data, entry, run, meta);
            }
        }
    }

    private static void infect(ServerPlayer player) {
        // The effect is looked up by id at call time. If no effect with that id is registered,
        // only nausea is applied.
        Holder<MobEffect> foodPoisoning = BuiltInRegistries.MOB_EFFECT.get(INFECTION)
                .map(ref -> (Holder<MobEffect>) ref).orElse(null);
        if (foodPoisoning != null) {
            // 24000 ticks (20 minutes) at amplifier 3.
            player.addEffect(new MobEffectInstance(foodPoisoning, 24_000, 3));
        }
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0));
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT_DROWN,
                SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Keeps the zombies on the player: stragglers are teleported onto the
     * sewer path behind the player, and each zombie's speed is set from its
     * distance.
     */
    private static void chase(ServerPlayer player, ServerLevel town, PrologueMeta meta) {
        // Zombies within 160 blocks. march is the player's index on sewerPath, and slot counts
        // zombies in list order.
        List<Monster> party = zombies(town, player, 160.0D);
        int march = meta.sewerIndex(player.position());
        int slot = 0;
        for (Monster zombie : party) {
            double gap = zombie.distanceTo(player);
            boolean inDrain = player.getY() < meta.collapse.y0();
            boolean aboveShaft = zombie.getY() >= meta.collapse.y0() - 0.5;
            // && binds tighter than ||: a zombie is moved if the player is in the drain while it
            // is still above the shaft more than 6 blocks away, or if it is more than 34 blocks
            // away.
            if (inDrain && aboveShaft && gap > 6 || gap > 34.0D) {
                // Moved zombies are spaced 3 nodes apart, starting 14 behind the player. With
                // march 30, slot 0 lands on node 16 and slot 1 on node 13, and from slot 6 on the
                // index is clamped to 0.
                int rear = Math.max(0, march - 14 - 3 * slot);
                BlockPos node = meta.sewerPath.get(rear);
                zombie.teleportTo(node.getX() + 0.5D, node.getY(), node.getZ() + 0.5D);
                // Stopping navigation drops the path planned from the old position.
                zombie.getNavigation().stop();
            }
            zombie.setTarget(player);
            AttributeInstance speed = zombie.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                // The same CHASE id means each call replaces the previous speed bonus, which
                // PrologueRules.chaseSpeed derives from the current gap.
                double boost = PrologueRules.chaseSpeed(gap);
                speed.addOrReplacePermanentModifier(new AttributeModifier(
                        CHASE, boost, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            slot++;
        }
    }

    /**
     * The nearest zombie strikes the player; if it is out of reach it is
     * first moved behind the player. Returns whether the blow landed.
     */
    private static boolean strike(ServerPlayer player, ServerLevel town) {
        // Picks the nearest tagged zombie within 64 blocks by squared distance, the same measure
        // blowLands is given.
        Monster nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Monster zombie : zombies(town, player, 64.0D)) {
            double distance = zombie.distanceToSqr(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = zombie;
            }
        }
        if (nearest == null) {
            return false;
        }
        // If the blow cannot land from where it stands, the zombie is moved next to the player and
        // the check is repeated with the new distance.
        if (!PrologueRules.blowLands(true, nearest.isAlive(), bestDistance)) {
            bringBehind(nearest, player, town);
        }
        if (PrologueRules.blowLands(true, nearest.isAlive(), nearest.distanceToSqr(player))) {
            nearest.getLookControl().setLookAt(player, 180.0F, 180.0F);
            nearest.swingAndResetAttackStrength(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            town.playSound(null, nearest.blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 0.8F, 0.9F);
            // Only the hurt feedback is broadcast; no damage is applied here. The landed blow
            // starts the knockout countdown in sewer.
            town.broadcastDamageEvent(player,
                    town.damageSources().mobAttack(nearest));
            return true;
        }
        return false;
    }

    /** Moves the zombie behind or beside the player, at the first free spot. */
    private static void bringBehind(Monster zombie, ServerPlayer player, ServerLevel town) {
        // The look vector is flattened to the horizontal. When the player looks straight up or
        // down its length is near zero, and +Z is used instead.
        Vec3 forward = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        Vec3 back = forward.lengthSqr() > 1.0E-4 ? forward.normalize() : new Vec3(0, 0, 1);
        Vec3 side = new Vec3(-back.z, 0.0, back.x);
        // Candidate offsets are tried in order: straight behind, the two rear diagonals, then each
        // side, all 1.3 blocks from the player. The first collision-free box wins; with none, the
        // zombie stays where it was.
        for (Vec3 dir : List.of(back, back.add(side).normalize(),
                back.subtract(side).normalize(), side, side.scale(-1.0))) {
            Vec3 spot = player.position().subtract(dir.scale(1.3));
            if (town.noCollision(zombie, zombie.getDimensions(zombie.getPose()).makeBoundingBox(spot))) {
                zombie.teleportTo(spot.x, spot.y, spot.z);
                return;
            }
        }
    }

    /** Spawns a zombie on the sewer path a few nodes behind the player. */
    private static void bringUp(ServerPlayer player, ServerLevel town, PrologueMeta meta) {
        // The new zombie appears 6 path nodes behind the player (clamped to node 0) and faces the
        // player's yaw.
        int march = meta.sewerIndex(player.position());
        BlockPos node = meta.sewerPath.get(Math.max(0, march - 6));
        spawnZombie(town, Vec3.atBottomCenterOf(node), player.getYRot());
    }

    /**
     * A hit from a prologue zombie in the lab or sewer shows the hurt
     * effect and knocks the player back.
     */
    public static void floorHit(ServerPlayer player, DamageSource source) {
        // Only hits whose attacker is a monster carrying either scene tag are handled.
        if (!(source.getEntity() instanceof Monster zombie)
                || !(zombie.entityTags().contains(TAG)
                        || zombie.entityTags().contains(SLEEPER_TAG))) {
            return;
        }
        PrologueData.Entry entry = PrologueData.get(player.level().getServer())
                .entry(player.getUUID());
        // In LAB or SEWER, when the damage cooldown has run out, a 10-tick cooldown is set, the
        // hurt effect broadcast, and a 0.35 knockback applied away from the zombie. syncVelocity
        // sends the new motion to the client.
        if ((entry.phase == PrologueData.Phase.LAB
                || entry.phase == PrologueData.Phase.SEWER)
                && player.damageCooldownTime <= 0) {
            player.damageCooldownTime = 10;
            player.level().broadcastDamageEvent(player, source);
            player.knockback(0.35, zombie.getX() - player.getX(),
                    zombie.getZ() - player.getZ(), source, 0.0F);
            player.syncVelocity = true;
        }
    }

    private static void knockout(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run, PrologueMeta meta) {
        // Entering CAUGHT resets phaseTicks, which the caught timings count from.
        phase(data, entry, run, PrologueData.Phase.CAUGHT);
        // Freeze the player: no movement, no jumping.
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 0, so speed and jump
            // strength both become zero until cleanup removes the modifiers.
            speed.addOrReplacePermanentModifier(new AttributeModifier(
                    FREEZE, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.addOrReplacePermanentModifier(new AttributeModifier(
                    FREEZE_JUMP, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        player.setForcedPose(Pose.SWIMMING);
        player.setDeltaMovement(Vec3.ZERO);
        Vec3 spot = meta.knockoutSpot;
        Vec3 toExit = meta.knockoutLook;
        // Converts the direction to the look point into a yaw: atan2 gives degrees from +X, and
        // subtracting 90 matches yaw 0 facing +Z. A target straight along +Z gives 90 − 90 = 0.
        float yawToExit = (float) (Mth.atan2(toExit.z - spot.z, toExit.x - spot.x) * (180.0 / Math.PI)) - 90.0F;
        player.teleportTo(town, spot.x, spot.y, spot.z, Set.of(), yawToExit, 8.0F, false);
        town.playSound(null, player.blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                SoundSource.HOSTILE, 0.6F, 1.2F);
        town.playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        send(player, new PrologueCinematicPayload(1, toExit.x, toExit.y, toExit.z));

        // Far zombies are moved to the end of the sewer path; at least three are present.
        List<Monster> party = zombies(town, player, 200.0D);
        BlockPos orchard = meta.sewerPath.get(meta.sewerPath.size() - 1);
        int present = 0;
        for (Monster zombie : party) {
            if (zombie.distanceTo(player) > 20) {
                zombie.teleportTo(orchard.getX() + 0.5D, orchard.getY(), orchard.getZ() + 0.5D);
            }
            present++;
        }
        for (; present < 3; present++) {
            spawnZombie(town, Vec3.atBottomCenterOf(orchard), 180.0F);
        }
        // The zombies stop attacking and cannot be killed during the scene.
        for (Monster zombie : zombies(town, player, 200.0D)) {
            zombie.setTarget(null);
            zombie.setPermanentlyInvulnerable(true);
            zombie.setAggressive(false);
        }

        // Takes the Overworld ticket if the lab step did not; holdTicket does nothing when it is
        // already held.
        holdTicket(town.getServer(), run);
    }

    private static void caught(ServerPlayer player, ServerLevel town, PrologueData data,
            PrologueData.Entry entry, Run run) {
        PrologueMeta meta = PrologueMeta.get();
        // The swimming pose is forced again every tick so the player keeps lying down.
        if (player.getForcedPose() != Pose.SWIMMING) {
            player.setForcedPose(Pose.SWIMMING);
        }
        // The zombies walk to the exit door, then on to their goal.
        if (run.phaseTicks % 5 == 0) {
            Vec3 street = Vec3.atCenterOf(meta.exitDoor.center());
            for (Monster zombie : zombies(town, player, 200.0D)) {
                zombie.setTarget(null);
                AttributeInstance speed = zombie.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    speed.addOrReplacePermanentModifier(new AttributeModifier(
                            CHASE, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                }
                double stuckGap = zombie.position().distanceToSqr(street);
                boolean outside = zombie.getZ() < meta.exitDoor.z0();
                boolean atDoor = stuckGap < 9.0 || outside;
                Vec3 goal = atDoor ? meta.zombieGoal : street;
                zombie.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.3D);
            }
        }
        if (run.phaseTicks == 40 || run.phaseTicks == 85) {
            town.playSound(null, player.blockPosition(), SoundEvents.ZOMBIE_AMBIENT,
                    SoundSource.HOSTILE, 1.0F, 0.8F);
        }
        // The crew scene starts at phase tick 100, and its tick result below decides completion.
        if (run.phaseTicks == CREW_AT) {
            run.crew = LabCrew.start(player, town, meta);
        }
        boolean complete = run.crew != null && LabCrew.tick(run.crew, player, town);
        // Ends on crew completion or at 800 ticks. clientReady is cleared before the blackout
        // payload, so only a report sent after it counts.
        if (complete || run.phaseTicks >= CAUGHT_MAX) {
            run.clientReady = false;
            send(player, new PrologueCinematicPayload(2, 0, 0, 0));
            LabCrew.remove(town, player.getBoundingBox().inflate(64.0D));
            run.crew = null;
            phase(data, entry, run, PrologueData.Phase.BLACKOUT);
        }
    }

    // ----- return -----

    private static void blackout(ServerPlayer player, PrologueData data,
            PrologueData.Entry entry, Run run) {
        // PrologueRules.blackoutOver decides from the elapsed ticks, the two bounds and the client
        // report. Until it agrees nothing happens.
        if (PrologueRules.blackoutOver(run.phaseTicks, BLACKOUT_TICKS,
                BLACKOUT_TICKS + READY_WAIT, run.clientReady)) {
            MinecraftServer server = player.level().getServer();
            if (PrologueData.get(server).stationState() == 1) {
                // Wait for the station for a limited time, then cancel it.
                if (run.phaseTicks < BLACKOUT_TICKS + STATION_WAIT) {
                    return;
                }
                Station.cancel(server);
            }
            finish(player, data, entry, true);
        }
    }

    /**
     * Ends the scene: removes the prologue zombies, restores the player's
     * state, inventory and game mode, then wakes the player in the station
     * or sends them to the Overworld spawn.
     */
    static void finish(ServerPlayer player, PrologueData data,
            PrologueData.Entry entry, boolean wakeInStation) {
        // PrologueRules.restoresInventory decides from the current phase; when it refuses, nothing
        // at all is changed.
        if (!PrologueRules.restoresInventory(entry.phase)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel town = town(server);
        if (town != null) {
            // Removes every monster with either scene tag in a 1200 × 400 × 1200 box around the
            // town spawn.
            for (Monster zombie : town.getEntitiesOfClass(Monster.class,
                    new AABB(BlockPos.containing(PrologueMeta.get().spawn)).inflate(600.0D, 200.0D, 600.0D),
                    m -> m.entityTags().contains(TAG) || m.entityTags().contains(SLEEPER_TAG))) {
                zombie.discard();
            }
        }
        cleanup(player);
        Inventory inventory = player.getInventory();
        // The items held now are collected uncopied. PrologueRules.inventoryAfterFinish combines
        // them with the stash, and each slot is then set from the result in order.
        List<ItemStack> taken = new ArrayList<>(inventory.getContainerSize());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            taken.add(inventory.getItem(i));
        }
        List<ItemStack> returned = PrologueRules.inventoryAfterFinish(
                entry.phase, taken, entry.stash, ItemStack.EMPTY, ItemStack::copy);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, returned.get(i));
        }
        // The stash is emptied once it has been returned, and the phase is set to DONE before the
        // game mode and landing.
        entry.stash = new ArrayList<>();
        entry.phase = PrologueData.Phase.DONE;
        data.changed();
        // PrologueRules.modeAtFinish picks between the saved and current mode names; a name
        // GameType does not know falls back to SURVIVAL.
        GameType returnMode = GameType.byName(
                PrologueRules.modeAtFinish(entry.mode, player.gameMode.getGameModeForPlayer().getName()),
                GameType.SURVIVAL);
        player.setGameMode(returnMode);
        // Removing the Run and releasing its ticket frees the Overworld spawn chunks.
        Run run = RUNS.remove(player.getUUID());
        if (run != null && run.ticketHeld) {
            releaseTicket(server, run);
        }
        if (town != null) {
            LabCrew.remove(town, new AABB(BlockPos.containing(
                    PrologueMeta.get().spawn)).inflate(600.0D, 200.0D, 600.0D));
        }
        // Station.build must succeed for a station wake; otherwise, or when wakeInStation is
        // false, the player goes to the Overworld spawn.
        if (wakeInStation && Station.build(server)) {
            ServerLevel overworld = server.overworld();
            Station.prepareWake(overworld);
            Vec3 frame = Station.wakePos(server);
            BlockPos cube = BlockPos.containing(frame);
            Station.LevelGround ground = new Station.LevelGround(overworld);
            // If the wake place is blocked, use the free spot above it when there is one.
            if (!Landing.free(ground, cube.getX(), cube.getY(), cube.getZ())) {
                Vec3 emergency = Landing.up(ground, cube.getX(), cube.getY(), cube.getZ());
                LOGGER.warn("DTC Prologue: the wake place {} is not free, using {}", cube, emergency);
                if (emergency != null) {
                    frame = emergency;
                }
            }
            player.teleportTo(overworld, frame.x, frame.y, frame.z, Set.of(),
                    Station.wakeYaw(), Station.wakePitch(), true);
            // The phase moves on from DONE to WAKE, and a fresh Run makes phaseTicks count the
            // wake time from zero.
            player.setForcedPose(Pose.SWIMMING);
            entry.phase = PrologueData.Phase.WAKE;
            data.changed();
            run = new Run();
            RUNS.put(player.getUUID(), run);
            send(player, new PrologueCinematicPayload(3, 1, 0, 0));
            LOGGER.info("DTC Prologue: {} wakes up in the station", player.getScoreboardName());
        } else {
            // toOverworldSpawn stores the resulting phase itself; completed only selects the log
            // wording.
            boolean completed = toOverworldSpawn(player);
            send(player, new PrologueCinematicPayload(3, 0, 0, 0));
            LOGGER.info("DTC Prologue: {} ended the scene; return {}",
                    player.getScoreboardName(), completed ? "completed" : "pending");
        }
    }

    /** The player lies in the station for a while, then stands up. */
    private static void wake(ServerPlayer player, PrologueData data,
            PrologueData.Entry entry, Run run) {
        // The lying pose is forced again every tick during the wake.
        if (player.getForcedPose() != Pose.SWIMMING) {
            player.setForcedPose(Pose.SWIMMING);
        }
        if (run.phaseTicks >= WAKE_TICKS) {
            standUp(player, data, entry);
        }
    }

    /** The player stands up; the scene is done and the next objective is shown. */
    private static void standUp(ServerPlayer player, PrologueData data,
            PrologueData.Entry entry) {
        // Clears the forced pose and calls Landing.guard. Bit 0x80 marks the post-scene objective,
        // which leftStation removes once the player walks away from the station.
        player.setForcedPose(null);
        Landing.guard(player);
        entry.phase = PrologueData.Phase.DONE;
        entry.flags |= 0x80;
        data.changed();
        RUNS.remove(player.getUUID());
        send(player, new PrologueCinematicPayload(5, 0, 0, 0));
        send(player, new PrologueHudPayload(0, "b7_prologue.objective.find_out", "", 0));
        send(player, new PrologueHudPayload(1, "b7_prologue.hint.scan",
                "key.b7_survival.survivor_sense", 200));
    }

    /**
     * Clears the objective once the player is no longer in the station
     * area of the Overworld.
     */
    private static void leftStation(ServerPlayer player, PrologueData data,
            PrologueData.Entry entry) {
        MinecraftServer server = player.level().getServer();
        // The objective stays while the player is in the Overworld, the station is placed, and the
        // player is inside Station.area with margin 10.0. Otherwise bit 0x80 is cleared and the
        // HUD emptied.
        if (player.level() == server.overworld() && Station.placed(server)
                && Station.area(server, 10.0)
                        .contains(player.position())) {
            return;
        }
        entry.flags &= ~0x80;
        data.changed();
        send(player, new PrologueHudPayload(0, "", "", 0));
    }

    // ----- helpers -----

    static void cleanup(ServerPlayer player) {
        // Undoes what the scene applied: freeze modifiers, forced pose and every effect (infection
        // and slowness included), and refills health and food.
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(FREEZE);
        }
        AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(FREEZE_JUMP);
        }
        player.setForcedPose(null);
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0F);
        player.clearFire();
        // Fall distance gathered before a teleport would otherwise turn into damage on landing.
        player.fallDistance = 0.0;
    }

    /**
     * Sends the player to the Overworld spawn. Returns whether they
     * arrived; otherwise the return stays pending.
     */
    static boolean toOverworldSpawn(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        PrologueData data = PrologueData.get(server);
        PrologueData.Entry entry = data.entry(player.getUUID());
        // RETURN_PENDING is stored before the landing attempt, and bit 0x80 is cleared. The final
        // phase then comes from PrologueRules.afterReturn; onLogin, restart and skip retry while
        // the phase is RETURN_PENDING.
        entry.phase = PrologueData.Phase.RETURN_PENDING;
        entry.flags &= ~0x80;
        data.changed();
        ServerLevel overworld = server.overworld();
        boolean arrived = Landing.arrive(player, overworld,
                overworld.getLevelData().getRespawnData().pos(), player.getYRot(), 0.0F);
        entry.phase = PrologueRules.afterReturn(arrived);
        data.changed();
        if (!arrived) {
            player.sendSystemMessage(Component.translatable("b7_prologue.return.pending"));
        }
        return arrived;
    }

    /** Keeps the Overworld spawn chunks loaded for the return. */
    private static void holdTicket(MinecraftServer server, Run run) {
        // Held once per Run. The chunk position is stored so releaseTicket removes exactly the
        // ticket that was added and that tick refreshes.
        if (!run.ticketHeld) {
            ServerLevel overworld = server.overworld();
            run.ticket = ChunkPos.containing(overworld.getLevelData().getRespawnData().pos());
            overworld.getChunkSource().addTicketWithRadius(
                    TicketType.PORTAL, run.ticket, 3);
            run.ticketHeld = true;
        }
    }

    private static void releaseTicket(MinecraftServer server, Run run) {
        // Without a stored position there is nothing to remove, but the held flag is still
        // cleared.
        if (run.ticket != null) {
            server.overworld().getChunkSource().removeTicketWithRadius(
                    TicketType.PORTAL, run.ticket, 3);
        }
        run.ticketHeld = false;
    }

    /**
     * The town door: opens from the pressure plate, stays open while
     * someone stands in it, then closes. Townsfolk never trigger it.
     */
    private static void door(ServerPlayer player, ServerLevel town, PrologueMeta meta,
            Run run, boolean openTown) {
        // Plate check: any non-townsfolk living entity in a box slightly larger than the plate
        // block.
        boolean nearEntry = !town.getEntitiesOfClass(LivingEntity.class,
                new AABB(meta.plate).inflate(0.05D, 0.25D, 0.05D),
                e -> !(e instanceof Townsfolk)).isEmpty();
        // The reach box covers both door blocks, widened by 1.6 on X and 0.6 on Z.
        AABB reach = new AABB(meta.door).expandTowards(0, 1, 0).inflate(1.6D, 0.0D, 0.6D);
        boolean doorReach = !town.getEntitiesOfClass(LivingEntity.class,
                reach, e -> !(e instanceof Townsfolk)).isEmpty();
        BlockState state = town.getBlockState(meta.door);
        if (!(state.getBlock() instanceof DoorBlock door)) {
            return;
        }
        boolean open = door.isOpen(state);
        // Stepping on the plate sets 30 ticks. Standing near an open door keeps at least 10 ticks
        // but never reopens a closed one. Otherwise the count falls by one per tick, so the door
        // closes 30 ticks after leaving the plate, or 10 after leaving the reach box.
        if (openTown && nearEntry) {
            run.doorOpenTicks = 30;
        } else if (doorReach && open) {
            run.doorOpenTicks = Math.max(run.doorOpenTicks, 10);
        } else if (run.doorOpenTicks > 0) {
            run.doorOpenTicks--;
        }
        boolean shouldOpen = run.doorOpenTicks > 0;
        // The block changes only when the desired state differs; a sound plays on opening only.
        if (shouldOpen != open) {
            setDoor(town, meta.door, shouldOpen, true);
            if (shouldOpen) {
                town.playSound(null, meta.door, SoundEvents.PISTON_EXTEND,
                        SoundSource.BLOCKS, 0.6F, 0.7F);
            }
        }
    }

    /** Whether no entity other than items stands in the doorway. */
    private static boolean doorwayFree(ServerLevel town, PrologueMeta meta) {
        AABB path = new AABB(meta.door).expandTowards(0, 1, 0);
        return town.getEntitiesOfClass(Entity.class, path, e -> !(e instanceof ItemEntity)).isEmpty();
    }

    static void setDoor(ServerLevel town, BlockPos pos, boolean open, boolean moved) {
        BlockState state = town.getBlockState(pos);
        // Returns at once when the block is not a door or already in the wanted state. moved=true
        // goes through DoorBlock.setOpen.
        if (!(state.getBlock() instanceof DoorBlock door) || door.isOpen(state) == open) {
            return;
        }
        if (moved) {
            door.setOpen(null, town, state, pos, open);
        } else {
            // The silent path writes both halves with flags 10, which send to clients without
            // notifying neighbours. The upper half is written only when it is a door.
            town.setBlock(pos, state.setValue(DoorBlock.OPEN, open), 10);
            BlockPos upper = pos.above();
            BlockState upperState = town.getBlockState(upper);
            if (upperState.getBlock() instanceof DoorBlock) {
                town.setBlock(upper, upperState.setValue(DoorBlock.OPEN, open), 10);
            }
        }
    }

    private static void lamp(ServerLevel town, BlockPos pos, boolean lit) {
        BlockState state = town.getBlockState(pos);
        // Sets LIT directly with flag 2, without neighbour updates; blocks without the property
        // are left alone.
        if (state.hasProperty(RedstoneLampBlock.LIT)) {
            town.setBlock(pos, state.setValue(RedstoneLampBlock.LIT, lit), 2);
        }
    }

    /** Once a second: remember a safe spot, or put the player back on it. */
    private static void safety(ServerPlayer player, ServerLevel town, Run run, PrologueMeta meta) {
        // Counts ticks and acts on every 20th, so once a second.
        run.lastSafeCheck++;
        if (run.lastSafeCheck < 20) {
            return;
        }
        run.lastSafeCheck = 0;
        double x = player.getX();
        double z = player.getZ();
        // Inside the town area and above Y 60 the position is recorded. Elsewhere the player is
        // teleported back with their rotation kept, but only once a position has been recorded.
        if (meta.insideTown(x, z) && player.getY() > 60) {
            run.lastSafe = player.position();
        } else if (run.lastSafe != null) {
            player.teleportTo(town, run.lastSafe.x, run.lastSafe.y, run.lastSafe.z, Set.of(),
                    player.getYRot(), player.getXRot(), false);
        }
    }

    /** Living prologue zombies near the player. */
    static List<Monster> zombies(ServerLevel town, ServerPlayer player, double radius) {
        // Horizontal reach is the given radius; vertical reach is always 64 blocks. Dead zombies
        // are excluded, and either tag qualifies.
        return town.getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(radius, 64.0D, radius),
                m -> m.isAlive() && (m.entityTags().contains(TAG)
                        || m.entityTags().contains(SLEEPER_TAG)));
    }

    private static void spawnZombie(ServerLevel town, Vec3 pos, float yaw) {
        Mob zombie = EntityTypes.ZOMBIE.create(town, EntitySpawnReason.EVENT);
        // create can return null, in which case nothing is spawned.
        if (zombie == null) {
            return;
        }
        zombie.snapTo(pos.x, pos.y, pos.z, yaw, 0.0F);
        zombie.addTag(TAG);
        // Persistence stops despawning, so finish's tagged sweep is what removes these zombies.
        zombie.setPersistenceRequired();
        town.addFreshEntity(zombie);
    }

    // ----- hooks -----

    /**
     * Adjusts damage taken during the scene: in the lab and sewer it never
     * brings the player below half health, in the other phases it is
     * cancelled. Outside the scene damage is unchanged.
     */
    public static float damage(ServerPlayer player, float amount) {
        PrologueData.Entry entry = PrologueData.get(player.level().getServer())
                .entry(player.getUUID());
        // Damage passes unchanged outside active phases.
        if (!entry.phase.active()) {
            return amount;
        }
        return switch (entry.phase) {
            case LAB, SEWER -> {
                float floor = player.getMaxHealth() * 0.5F;
                float currentHealth = player.getHealth();
                // Damage stops at half of max health. With max 20, health 14 and amount 8, the
                // floor is 10, so 4 is taken; at health 10 or less nothing is taken.
                yield currentHealth <= floor ? 0.0F : Math.min(amount, currentHealth - floor);
            }
            default -> 0.0F;
        };
    }

    /** Whether the player is in an active prologue phase. */
    public static boolean active(ServerPlayer player) {
        return PrologueData
                .get(player.level().getServer()).entry(player.getUUID()).phase.active();
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    private static void resendHud(ServerPlayer player, PrologueData.Entry entry) {
        // The HUD is rebuilt from phase and bit 2 alone, so a resumed player sees the same
        // objective as before leaving.
        String objective = switch (entry.phase) {
            case TOWN -> entry.has(2)
                    ? "b7_prologue.objective.follow_blood" : "";
            case HOUSE -> "b7_prologue.objective.find_exit";
            case LAB, SEWER -> "b7_prologue.objective.run";
            default -> "";
        };
        send(player, new PrologueCinematicPayload(0, 0, 0, 0));
        send(player, new PrologueHudPayload(0, objective, "", 0));
    }

    // ----- commands -----

    /** Ends or skips this player's prologue, depending on the phase. */
    public static void skip(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        PrologueData data = PrologueData.get(server);
        PrologueData.Entry entry = data.entry(player.getUUID());
        // PrologueRules.skipAction picks the action from the phase; unmatched actions change
        // nothing.
        switch (PrologueRules.skipAction(entry.phase)) {
            case STAND_UP -> standUp(player, data, entry);
            case RETRY_RETURN -> toOverworldSpawn(player);
            case FINISH -> {
                Station.cancel(server);
                finish(player, data, entry, false);
            }
            case MARK_SKIPPED -> {
                entry.phase = PrologueData.Phase.SKIPPED;
                entry.choiceToken = "";
                data.changed();
            }
            default -> { }
        }
        // The cinematic is always cleared. The offer is withdrawn unless the phase is still
        // active. The objective is cleared except right after standUp (DONE with bit 128), whose
        // find_out objective is kept.
        send(player, new PrologueCinematicPayload(0, 0, 0, 0));
        if (!entry.phase.active()) {
            send(player, new PrologueChoiceOfferPayload(false, ""));
        }
        if (entry.phase != PrologueData.Phase.DONE
                || !entry.has(128)) {
            send(player, new PrologueHudPayload(0, "", "", 0));
        }
    }

    /** Retries a pending return, starts the prologue, or restarts it from the town. */
    public static void restart(ServerPlayer player) {
        PrologueData data = PrologueData.get(player.level().getServer());
        PrologueData.Entry entry = data.entry(player.getUUID());
        // A pending return is retried instead of restarting.
        if (entry.phase == PrologueData.Phase.RETURN_PENDING) {
            toOverworldSpawn(player);
            return;
        }
        // Outside the scene this is a full start, which stashes the current inventory again.
        if (!entry.phase.inScene()) {
            start(player, data, entry);
            return;
        }
        // Inside the scene the player is reset to TOWN with flags 0 and fresh counters. The stash
        // from the first start is kept for finish.
        entry.phase = PrologueData.Phase.TOWN;
        entry.flags = 0;
        data.changed();
        cleanup(player);
        RUNS.put(player.getUUID(), new Run());
        PrologueMeta meta = PrologueMeta.get();
        ServerLevel town = town(player.level().getServer());
        if (town != null) {
            player.teleportTo(town, meta.spawn.x, meta.spawn.y, meta.spawn.z, Set.of(),
                    meta.spawnYaw, 0, true);
        }
        send(player, new PrologueCinematicPayload(0, 0, 0, 0));
    }

    public static Component status(ServerPlayer player) {
        PrologueData.Entry entry = PrologueData.get(player.level().getServer()).entry(player.getUUID());
        // Debug text with the raw phase name and flag bits.
        return Component.literal("DTC Prologue: " + entry.phase + " flags=" + entry.flags);
    }

    /** Runtime-only per-player scene state; everything durable is in data. */
    private static final class Run {
        /**
         * Ticks since the last phase change; reset by phase() and by a new Run.
         */
        int phaseTicks;
        /**
         * Countdown that keeps the town door open while above 0.
         */
        int doorOpenTicks;
        /**
         * Floor collapse countdown; -1 means not started, and 0 means the collapse has already
         * run.
         */
        int collapseTimer = -1;
        /**
         * Ticks spent in SEWER, reset by the lab step on entry.
         */
        int sewerTicks;
        /**
         * Tick counter for safety, which acts every 20 ticks.
         */
        int lastSafeCheck;
        /**
         * Last position recorded by safety; null until the first recording.
         */
        Vec3 lastSafe;
        /**
         * Whether the Overworld spawn ticket is held. ticket keeps its chunk so release and
         * refresh use the same position.
         */
        boolean ticketHeld;
        ChunkPos ticket;
        int knockoutAt = -1;
        /** Ticks since a strike landed; -1 = none. */
        int strikeTicks = -1;
        /** The lab fallback spawn fires at most once. */
        boolean fallbackSpawned;
        /** Ticks spent in the lab phase. */
        int labTicks;
        /** The lab crew sequence during the caught phase. */
        LabCrew.@Nullable Scene crew;
        /** Set when the client reports it is ready. */
        boolean clientReady;
        /** Ticks since the scan hint was shown; -1 = not shown yet. */
        int sinceScanHint = -1;
    }
}
