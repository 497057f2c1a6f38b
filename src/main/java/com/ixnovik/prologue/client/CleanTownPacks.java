package com.ixnovik.prologue.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The prologue's town is clean: while the player is in it, the selected
 * resource packs with a decayed look are switched off, and the player's own
 * selection comes back afterwards.
 *
 * <p>The {@link Host} indirection keeps the machine apart from the live
 * {@code Minecraft} client; the singleton below binds it to the live client.
 */
final class CleanTownPacks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Matched case-insensitively anywhere in a pack id. */
    static final List<String> DECAY_MARKERS = List.of("verfallene-welt", "verfallene_welt");

    private CleanTownPacks() {
    }

    /** Whether a pack id names a decayed-look pack. */
    static boolean isDecay(String packId) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale. For example,
        // "Verfallene-Welt-HD" matches.
        String lower = packId.toLowerCase(Locale.ROOT);
        return DECAY_MARKERS.stream().anyMatch(lower::contains);
    }

    /** {@code selected} minus the decayed-look packs, order kept. */
    static List<String> withoutDecay(Collection<String> selected) {
        // Order is kept because selection order is pack priority.
        List<String> kept = new ArrayList<>(selected.size());
        for (String id : selected) {
            if (!isDecay(id)) {
                kept.add(id);
            }
        }
        return kept;
    }

    /** The saved selection, minus whatever vanished from the repository since. */
    static List<String> restored(List<String> saved, Collection<String> available) {
        List<String> kept = new ArrayList<>(saved.size());
        for (String id : saved) {
            // Packs removed from the repository since the switch are left out rather than selected
            // again.
            if (available.contains(id)) {
                kept.add(id);
            }
        }
        return kept;
    }

    /** The pool surface the switching machine needs - {@code Minecraft} behind it live. */
    interface Host {
        List<String> selected();

        void select(List<String> ids);

        Collection<String> available();

        /** {@code options.txt} {@code resourcePacks} (enabled order). */
        List<String> optionPacks();

        /** {@code options.txt} {@code incompatibleResourcePacks}. */
        List<String> optionIncompatible();

        void writeOptions(List<String> packs, List<String> incompatible);

        CompletableFuture<Void> reload();

        /** An overlay, such as the reload screen, is showing. */
        boolean overlay();
    }

    /**
     * The switch state machine: switches the decayed-look packs off, reloads,
     * and gives the saved selection and options back when the town is left.
     */
    static final class Machine {
        /** Live selection as we found it; null while not switched. */
        @Nullable private List<String> savedSelection;
        /** The clean selection after the switch settled; null until settled. */
        @Nullable private List<String> cleanLive;
        /** Nothing more to switch on this trip into the town. */
        private boolean done;
        /**
         * Never cleared. Once set, this machine does no more switching until the client restarts,
         * since the machine is a static singleton.
         */
        private boolean failed;
        /** Packs given back at logout: reload them once out of the world. */
        private boolean reloadWhenOut;
        // The in-flight reload and whatever must wait for it.
        @Nullable private CompletableFuture<Void> pending;
        @Nullable private Runnable pendingAfter;
        @Nullable private Runnable deferredBlackout;

        /** A clean-town reload is in flight and owns the resource-reload overlay. */
        boolean busy(Host host) {
            // Counts only while an overlay is also up. A finished or unshown reload is not busy.
            return pending != null && !pending.isDone() && host.overlay();
        }

        /** A reload failed (vanilla recovered); pack switching is off for this session. */
        boolean failed() {
            return failed;
        }

        /** Keep the clean packs while {@code inGame} and {@code clean}. */
        void tick(Host host, boolean clean, boolean inGame) {
            // Settle first, so a reload that just finished runs its callback and records its state
            // before anything is decided.
            settle(host);
            // One reload at a time. Nothing starts while ours is in flight or any overlay is
            // showing.
            if (pending != null || host.overlay()) {
                return;
            }
            // A deferred blackout is handled ahead of the failed check, so its callback always
            // runs once the overlay clears.
            if (deferredBlackout != null) {
                Runnable onSettled = deferredBlackout;
                deferredBlackout = null;
                blackout(host, onSettled);
                return;
            }
            if (failed) {
                return;
            }
            if (!inGame) {
                // Out of the world: the return reload left by logout.
                if (reloadWhenOut) {
                    reloadWhenOut = false;
                    // Reloads the selection that logout already gave back. No level is loaded, so
                    // the overlay is not quiet.
                    start(host, null);
                }
                return;
            }
            // savedSelection == null stops a second switch. done stops a re-switch after this
            // trip's restore or blackout, or when there was nothing to hide.
            if (clean && savedSelection == null && !done) {
                switchOff(host);
            } else if (!clean && savedSelection != null) {
                // Back outside the town: the player's packs come back.
                restore(host, null);
            }
            // The machine re-arms for the next trip once the player is outside.
            if (!clean) {
                // done re-arms only outside, so a restore while still in the town does not switch
                // off again.
                done = false;
            }
        }

        /** Restore the player's packs, then run {@code onSettled}. */
        void blackout(Host host, Runnable onSettled) {
            settle(host);
            // Marks the trip finished, so tick will not switch off again while the player stays in
            // the town.
            done = true;
            if (failed) {
                // Pack switching is off: nothing to restore.
                onSettled.run();
            } else if (pending != null || host.overlay()) {
                // Only one deferred callback is kept. A later blackout before it runs replaces the
                // earlier one.
                deferredBlackout = onSettled;
            } else {
                restore(host, onSettled);
            }
        }

        /** Leaving for the menu: get back to the player's packs once out of the world. */
        void logout(Host host) {
            // Callbacks queued for the session are dropped and never run.
            deferredBlackout = null;
            pendingAfter = null;
            // The selection is given back at once, but its reload waits until tick sees the player
            // out of the world.
            if (savedSelection != null && giveBack(host)) {
                reloadWhenOut = !failed;
            }
            done = false;
        }

        private void switchOff(Host host) {
            List<String> live = host.selected();
            List<String> clean = withoutDecay(live);
            // No decayed-look pack is selected, so no reload is started and nothing is saved.
            if (clean.size() == live.size()) {
                done = true; // nothing decayed-look to hide here
                return;
            }
            savedSelection = live;
            cleanLive = null;
            // Both option lists are captured before select changes anything, so they can be
            // written back if they change while switched.
            savedOptions = host.optionPacks();
            savedIncompatible = host.optionIncompatible();
            host.select(clean);
            LOGGER.info("DTC Prologue: the clean town - decayed-look packs off while in it: {}",
                    live.stream().filter(CleanTownPacks::isDecay).toList());
            start(host, null);
        }

        private void restore(Host host, @Nullable Runnable after) {
            done = true;
            if (savedSelection != null && giveBack(host)) {
                LOGGER.info("DTC Prologue: seven years later - the player's own resource packs back on");
                start(host, after);
            } else if (after != null) {
                after.run();
            }
        }

        /** Gives the player's packs back. False: nothing switched, or the live selection moved. */
        private boolean giveBack(Host host) {
            List<String> saved = savedSelection;
            savedSelection = null;
            if (saved == null) {
                return false;
            }
            // cleanLive is null until the switch reload settles. Before then the selection is
            // given back without the comparison.
            if (cleanLive != null && !host.selected().equals(cleanLive)) {
                // The player changed packs in the town: that choice wins, and
                // options are not touched behind their back either.
                LOGGER.info("DTC Prologue: the resource packs were changed in the clean town - that choice stays");
                cleanLive = null;
                savedOptions = null;
                savedIncompatible = null;
                return false;
            }
            cleanLive = null;
            host.select(restored(saved, host.available()));
            writeBackIfChanged(host);
            return true;
        }

        private void start(Host host, @Nullable Runnable after) {
            try {
                // pendingAfter is set only once the reload has started, so a throw leaves no
                // callback behind.
                pending = host.reload();
                pendingAfter = after;
            } catch (RuntimeException crash) {
                // The reload could not start: switching is off for this session.
                LOGGER.warn("DTC Prologue: the resource reload for the clean town could not start", crash);
                pending = null;
                pendingAfter = null;
                fail(host);
                // The callback still runs, so a waiting blackout is not left hanging.
                if (after != null) {
                    after.run();
                }
            }
        }

        private void settle(Host host) {
            CompletableFuture<Void> current = pending;
            // Proceeds when the future is done, or when the overlay has gone while it is not done.
            // The second case counts as a failure.
            if (current == null || !(current.isDone() || !host.overlay())) {
                return;
            }
            boolean succeeded = current.isDone()
                    && !current.isCompletedExceptionally()
                    && !current.isCancelled();
            Runnable after = pendingAfter;
            pending = null;
            pendingAfter = null;
            if (!succeeded) {
                // Switching is off from now on; the saved options go back.
                fail(host);
            } else if (savedSelection != null) {
                // Recorded only after the switch reload settles, so giveBack can tell whether the
                // player changed packs in the town.
                cleanLive = host.selected();
            } else if (!reloadWhenOut) {
                // The restore reload has settled and the options are no longer needed.
                savedOptions = null;
                savedIncompatible = null;
            } // else: the return reload still needs the saved options
            if (after != null) {
                after.run();
            }
        }

        private void fail(Host host) {
            failed = true;
            done = true;
            reloadWhenOut = false;
            savedSelection = null;
            cleanLive = null;
            LOGGER.warn("DTC Prologue: a resource reload for the clean town failed and vanilla "
                    + "recovered; no more pack switching in this session");
            // Written back before the saved lists are dropped.
            writeBackIfChanged(host);
            savedOptions = null;
            savedIncompatible = null;
        }

        // The options as found when switching; written back only when they changed.
        @Nullable private List<String> savedOptions;
        @Nullable private List<String> savedIncompatible;

        private void writeBackIfChanged(Host host) {
            List<String> options = savedOptions;
            List<String> incompatible = savedIncompatible;
            // Null means nothing was saved, or it was already consumed.
            if (options == null || incompatible == null) {
                return;
            }
            // Writes and saves options.txt only when it differs from what was saved.
            if (!host.optionPacks().equals(options) || !host.optionIncompatible().equals(incompatible)) {
                host.writeOptions(options, incompatible);
                LOGGER.warn("DTC Prologue: the player's resource pack options written back: {}", options);
            }
        }
    }

    // --- The live client binding. ---

    private static final Host CLIENT_HOST = new Host() {
        private static Minecraft mc() {
            return Minecraft.getInstance();
        }

        @Override
        public List<String> selected() {
            // A copy, so the saved selection is not a live view and the equals checks compare
            // snapshots.
            return List.copyOf(mc().getResourcePackRepository().getSelectedIds());
        }

        @Override
        public void select(List<String> ids) {
            mc().getResourcePackRepository().setSelected(ids);
        }

        @Override
        public Collection<String> available() {
            return mc().getResourcePackRepository().getAvailableIds();
        }

        @Override
        public List<String> optionPacks() {
            return List.copyOf(mc().options.resourcePacks);
        }

        @Override
        public List<String> optionIncompatible() {
            return List.copyOf(mc().options.incompatibleResourcePacks);
        }

        @Override
        public void writeOptions(List<String> packs, List<String> incompatible) {
            mc().options.resourcePacks.clear();
            mc().options.resourcePacks.addAll(packs);
            mc().options.incompatibleResourcePacks.clear();
            mc().options.incompatibleResourcePacks.addAll(incompatible);
            mc().options.save();
        }

        @Override
        public CompletableFuture<Void> reload() {
            // The overlay shown before vanilla's reload puts up its own.
            Overlay back = mc().gui.overlay();
            CompletableFuture<Void> reload = mc().reloadResourcePacks();
            // Quiet only when no decayed-look pack is selected and a world is loaded.
            List<String> selected = selected();
            // For example, [vanilla, x_verfallene_welt] filters to 1 entry against 2, so the
            // reload is not quiet.
            boolean cleanWorld = withoutDecay(selected).size() == selected.size();
            QuietReloadOverlay.replace(mc(), back, cleanWorld && mc().level != null);
            return reload;
        }

        @Override
        public boolean overlay() {
            return mc().gui.overlay() != null;
        }
    };

    /**
     * One machine for the whole client. Its failed flag lasts as long as the process.
     */
    private static final Machine CLIENT = new Machine();

    /** A clean-town reload is running. */
    static boolean busy() {
        return CLIENT.busy(CLIENT_HOST);
    }

    /** Keep the clean packs while {@code inClean} and {@code inGame}. */
    static void tick(boolean inClean, boolean inGame) {
        CLIENT.tick(CLIENT_HOST, inClean, inGame);
    }

    /** Restore the player's packs, then run {@code onSettled}. */
    static void blackout(Runnable onSettled) {
        CLIENT.blackout(CLIENT_HOST, onSettled);
    }

    /** Leaving for the menu: get back to the player's packs once out of the world. */
    static void logout() {
        CLIENT.logout(CLIENT_HOST);
    }
}
