/*
 * Hooks the prologue into the game event bus: server lifecycle, tick, login and logout events are
 * forwarded to the director. Damage and death of players are intercepted while the director
 * reports them active. The town dimension is shielded from non-creative block breaking and
 * placing, explosion block loss, mob griefing and unscripted mob spawns. Locked doors are enforced
 * with a rate-limited hint, and a /dtcprologue command with status, skip and restart is
 * registered. register() must run once at startup for any of this to take effect.
 */
package com.ixnovik.prologue.game;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PrologueEvents {
    /** Locked-door message rate-limit per player (weak keys, so departed players drop out). */
    private static final Map<Player, Long> DOOR_HINT = new WeakHashMap<>();

    private PrologueEvents() {
    }

    /**
     * Every handler is a static method registered by method reference on the main NeoForge bus;
     * the event type is inferred from each parameter.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(PrologueEvents::serverTick);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::login);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::logout);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::worldCreated);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::started);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::stopped);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::damage);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::death);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::breakBlock);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::placeBlock);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::useDoor);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::explosion);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::griefing);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::join);
        NeoForge.EVENT_BUS.addListener(PrologueEvents::commands);
    }

    private static boolean inTown(Entity entity) {
        // Compares dimension keys with ==, relying on resource keys being shared instances.
        return entity.level().dimension() == PrologueDirector.TOWN;
    }

    /**
     * Post fires after the server has processed the tick, so the director runs once per server
     * tick.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        PrologueDirector.tick(event.getServer());
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrologueDirector.onLogin(player);
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PrologueDirector.onLogout(player);
        }
    }

    private static void worldCreated(LevelEvent.CreateSpawnPosition event) {
        // Restricted to the overworld so the director is told about a newly created world once
        // rather than once per dimension.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            PrologueDirector.onWorldCreated(level.getServer());
        }
    }

    private static void started(ServerStartedEvent event) {
        PrologueDirector.onServerStarted(event.getServer());
    }

    private static void stopped(ServerStoppedEvent event) {
        PrologueDirector.onServerStopped();
    }

    private static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Checked before the prologue state, so this protection applies even to players who
            // are not in an active prologue.
            if (Landing.protects(player, event.getSource())) {
                event.setCanceled(true);
                return;
            }
            if (!PrologueDirector.active(player)) {
                return;
            }
            // The director returns the adjusted amount; a result of zero or less diverts the hit
            // to floorHit instead of applying it.
            float damage = PrologueDirector.damage(player, event.getAmount());
            if (damage <= 0.0f) {
                // Nothing left to deal: the director handles the hit and the damage is cancelled.
                PrologueDirector.floorHit(player, event.getSource());
                event.setCanceled(true);
                return;
            }
            event.setAmount(damage);
        }
    }

    private static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && PrologueDirector.active(player)) {
            // Death is cancelled and health restored to half of max, never below 1: a player with
            // 20 max health comes back at 10, one with 1 max health at 1.
            event.setCanceled(true);
            player.setHealth(Math.max(1.0f, player.getMaxHealth() * 0.5f));
        }
    }

    private static void breakBlock(BreakBlockEvent event) {
        Player player = event.getPlayer();
        // Only players are checked, so breaks with no player are left alone; creative players may
        // still edit the town.
        if (player != null && inTown(player) && !player.isCreative()) {
            event.setCanceled(true);
        }
    }

    private static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        Entity entity = event.getEntity();
        // Any placing entity in the town is blocked, not just players; only creative players are
        // exempt.
        if (entity != null && inTown(entity) && !(entity instanceof Player player && player.isCreative())) {
            event.setCanceled(true);
        }
    }

    private static void useDoor(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only doors that open by hand count, so doors that cannot be opened by hand never get the
        // locked hint.
        boolean door = event.getLevel().getBlockState(event.getPos()).getBlock() instanceof DoorBlock block
                && block.type().canOpenByHand();
        boolean town = event.getLevel().dimension() == PrologueDirector.TOWN;
        // The house lookup is only made for hand-openable doors in the town dimension, thanks to
        // the short-circuit.
        if (PrologueRules.locksDoor(town, town && door && PrologueMeta.get().house.contains(event.getPos()),
                player.isCreative(), door)) {
            // Denies using the block, which stops the door from toggling.
            event.setUseBlock(TriState.FALSE);
            // A locked door plays a latch sound and shows a message, rate-limited per player.
            if (player instanceof ServerPlayer serverPlayer) {
                // Uses the level's game time in ticks as the clock for the hint rate limit.
                long now = serverPlayer.level().getGameTime();
                Long last = DOOR_HINT.get(serverPlayer);
                if (last == null || PrologueRules.doorHintDue(now, last)) {
                    DOOR_HINT.put(serverPlayer, now);
                    serverPlayer.level().playSound(null, event.getPos(), SoundEvents.CHEST_LOCKED,
                            SoundSource.BLOCKS, 0.7f, 1.0f);
                    serverPlayer.sendOverlayMessage(Component.translatable("b7_prologue.door.locked"));
                }
            }
        }
    }

    private static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == PrologueDirector.TOWN) {
            // Clearing the affected block list leaves the explosion's effect on entities but
            // breaks no town blocks.
            event.getAffectedBlocks().clear();
        }
    }

    private static void griefing(EntityMobGriefingEvent event) {
        if (inTown(event.getEntity())) {
            // Denies griefing for any entity standing in the town dimension, regardless of its
            // type.
            event.setCanGrief(false);
        }
    }

    private static void join(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Entities carrying one of these tags count as scripted.
        Set<String> tags = entity.entityTags();
        boolean scripted = tags.contains("b7_prologue")
                || tags.contains("dtc_exploration_sleeper");
        // Whether to refuse the entity is decided entirely from these five facts, and a refusal
        // cancels its joining the level.
        if (PrologueRules.refusesTownSpawn(event.getLevel() instanceof ServerLevel,
                event.loadedFromDisk(), entity instanceof Mob,
                event.getLevel().dimension() == PrologueDirector.TOWN, scripted)) {
            event.setCanceled(true);
        }
    }

    private static void commands(RegisterCommandsEvent event) {
        // All three subcommands need a player source; getPlayerOrException throws for other
        // sources, such as the console, which surfaces as a command failure.
        event.getDispatcher().register(
                Commands.literal("dtcprologue")
                        .then(Commands.literal("status").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // The status text is built lazily and is not broadcast to operators.
                            context.getSource().sendSuccess(() -> PrologueDirector.status(player), false);
                            return 1;
                        }))
                        .then(Commands.literal("skip").executes(context -> {
                            PrologueDirector.skip(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("restart")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> {
                                    PrologueDirector.restart(context.getSource().getPlayerOrException());
                                    return 1;
                                }))
        );
    }
}
