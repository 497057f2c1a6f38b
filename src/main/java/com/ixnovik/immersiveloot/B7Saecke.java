package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Säcke (Müll- und Leichensäcke) aus b7_decor, doomsday_decoration und b7_ruins.
 *
 * Ein frischer Sack wird nicht sofort geöffnet: zuerst läuft eine kurze Suche mit Fortschrittsleiste,
 * die durch Bewegen, Schaden, ein offenes Menü oder den Wegfall des Blocks abbricht. Erst danach
 * öffnet der Sack.
 *
 * Wird ein Sack geschlossen, dessen Fächer alle generiert und leer sind, wird er entfernt:
 * 2001-Partikel + level.setBlock(AIR). Solange noch jemand hineinschaut, wird später erneut geprüft.
 */
public final class B7Saecke {
    /**
     * Only the first three errors and the first five removals are logged, through the counters
     * fehler and gemeldet.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sack-Blöcke, für die Suche und Entfernen gelten. */
    private static final Set<String> SAECKE = Set.of(
        "b7_decor:trashbag", "b7_decor:trashbag_2", "b7_decor:trashbag_3", "b7_decor:bodybag",
        "doomsday_decoration:trashbag", "doomsday_decoration:trashbag_2",
        "doomsday_decoration:trashbag_3", "doomsday_decoration:bodybag",
        "b7_ruins:trash_bag", "b7_ruins:body_bag", "b7_ruins:body_bag__fit_s");

    /** Abstand der Wiederholungsprüfungen in Spieltakten, solange der Sack noch benutzt wird. */
    private static final long VERZUG = 20L;

    /** Maximale Zahl an Wiederholungsprüfungen. */
    private static final int MAX_RUNDEN = 600;

    /**
     * ab is the game time from which the entry may be checked. runden counts the re-checks already
     * done and stops at MAX_RUNDEN: 600 × 20 ticks = 12000 ticks, about ten minutes at 20 ticks
     * per second.
     */
    private record Offen(ServerLevel welt, BlockPos ort, long ab, int runden) {}

    /**
     * Accessed only under synchronized (OFFEN). takt works on a snapshot, so entries added while
     * it runs wait for the next tick.
     */
    private static final List<Offen> OFFEN = new ArrayList<>();

    private static int fehler;
    private static int gemeldet;

    private B7Saecke() {}

    /** true für alle Sack-Blöcke, auch über ihre Legacy-Kennung. */
    static boolean sack(String blockId) {
        // A null id is never a sack. The DecorProviders.legacy form is also checked against
        // SAECKE.
        return blockId != null && (SAECKE.contains(blockId) || SAECKE.contains(DecorProviders.legacy(blockId)));
    }

    // ───────────────────── Suchen ─────────────────────

    /** Dauer der Suche in Spieltakten. */
    private static final int DAUER = Integer.getInteger("b7.saecke.suchTakte", 40);

    /**
     * Start position and health are captured so laeufe can detect movement and damage.
     */
    private record Lauf(UUID wer, ResourceKey<Level> welt, BlockPos ort, FurnitureProfile profil,
                        long start, double x, double y, double z, float leben) {}

    /**
     * Keyed by player, so each player runs at most one search at a time.
     */
    private static final Map<UUID, Lauf> LAEUFE = new HashMap<>();

    /** Guard: das nach einer Suche ausgelöste Öffnen darf nicht erneut eine Suche starten. */
    private static boolean durchlass;

    /**
     * Wird vor dem Öffnen eines Möbels aufgerufen. Liefert true, wenn das Öffnen unterbleiben soll:
     * eine Suche wurde gestartet, läuft an dieser Stelle bereits oder wurde durch erneuten Klick
     * abgebrochen. Bereits generierte oder vom Spieler gesetzte Säcke öffnen direkt. Fehler ⇒ Öffnen.
     */
    public static boolean vorOeffnen(ServerPlayer player, BlockPos pos, FurnitureProfile profil) {
        try {
            // While durchlass is set, the open triggered by a finished search passes straight
            // through.
            if (durchlass || player == null || pos == null || profil == null || !sack(profil.blockId())) {
                return false;
            }
            ServerLevel welt = player.level();
            // Any second click by the same player cancels their search, even on a different sack,
            // and blocks this open.
            if (LAEUFE.remove(player.getUUID()) != null) {
                // Erneuter Klick während der Suche bricht sie ab (Leiste räumen)
                player.sendOverlayMessage(Component.empty());
                return true;
            }
            // Gesucht wird nur in frischen Säcken: kein Eintrag oder weder vom Spieler gesetzt noch generiert
            FurnitureSavedData.Entry eintrag = FurnitureSavedData.get(welt).find(pos);
            // Player-placed sacks, or sacks with at least one generated compartment, open without
            // a search.
            if (eintrag != null && (eintrag.playerPlaced || eintrag.compartments.stream()
                    .anyMatch(fach -> fach.generated()))) {
                return false;
            }
            // Durchsucht schon jemand diesen Sack, bleibt er zu
            for (Lauf lauf : LAEUFE.values()) {
                // A second player on a sack already being searched gets neither a search nor an
                // open.
                if (lauf.welt() == welt.dimension() && lauf.ort().equals(pos)) return true;
            }
            // pos may be mutable, so only an immutable copy is stored.
            LAEUFE.put(player.getUUID(), new Lauf(player.getUUID(), welt.dimension(),
                pos.immutable(), profil, welt.getGameTime(), player.getX(), player.getY(),
                player.getZ(), player.getHealth()));
            balken(player, 0L);
            return true;
        } catch (RuntimeException | LinkageError e) {
            melde(e);
            // On error the sack opens normally instead of staying shut.
            return false;
        }
    }

    private static void balken(ServerPlayer spieler, long schritt) {
        // Fortschrittsleiste aus 20 Strichen in der Aktionsleiste
        int breit = 20;
        // Example with DAUER 40 at tick 10: 10 × 20 / 40 = 5 green and 15 grey strokes.
        // Math.max(1, DAUER) avoids division by zero when the property is 0, and the clamp keeps
        // the result within 0..20.
        int gefuellt = (int) Math.max(0, Math.min(breit, schritt * breit / Math.max(1, DAUER)));
        MutableComponent leiste = Component.literal("|".repeat(gefuellt)).withStyle(ChatFormatting.GREEN)
            .append(Component.literal("|".repeat(breit - gefuellt)).withStyle(ChatFormatting.DARK_GRAY));
        spieler.sendOverlayMessage(
            Component.translatable("message.b7_loot.scavenge_progress", leiste));
    }

    /** Takt-Begleiter: bewacht die Suchen und öffnet abgeschlossene. */
    private static void laeufe(MinecraftServer server) {
        if (LAEUFE.isEmpty()) return;
        List<Lauf> fertig = null;
        // Iterator removal is used because runs end inside the loop.
        for (var it = LAEUFE.values().iterator(); it.hasNext(); ) {
            Lauf lauf = it.next();
            ServerPlayer spieler = server.getPlayerList().getPlayer(lauf.wer());
            ServerLevel welt = server.getLevel(lauf.welt());
            boolean lebt = spieler != null && welt != null && spieler.level() == welt
                && spieler.isAlive() && !spieler.isSpectator()
                // Ein geöffnetes Menü bricht die Suche ab
                && spieler.containerMenu == spieler.inventoryMenu
                // Bewegen bricht die Suche ab …
                && spieler.distanceToSqr(lauf.x(), lauf.y(), lauf.z()) < 1.0
                // … erlittener Schaden ebenso
                && spieler.getHealth() >= lauf.leben() - 0.01f
                // Der Sack muss noch stehen
                && welt.isLoaded(lauf.ort())
                && B7Saecke.sack(BuiltInRegistries.BLOCK
                    .getKey(welt.getBlockState(lauf.ort()).getBlock()).toString());
            if (!lebt) {
                it.remove();
                // Clears the progress bar so no stale bar remains.
                if (spieler != null) spieler.sendOverlayMessage(Component.empty());
                continue;
            }
            long akt = welt.getGameTime() - lauf.start();
            if (akt >= DAUER) {
                it.remove();
                // Finished runs are opened after the loop, so nothing reached from
                // FurnitureService.open touches LAEUFE while its iterator is live.
                if (fertig == null) fertig = new ArrayList<>();
                fertig.add(lauf);
            } else if (akt % 2L == 0L) {
                // The bar is refreshed only every second tick.
                balken(spieler, akt);
            }
        }
        if (fertig == null) return;
        for (Lauf lauf : fertig) {
            ServerPlayer spieler = server.getPlayerList().getPlayer(lauf.wer());
            // If the player went offline in the meantime, the finished search is dropped without
            // opening.
            if (spieler == null) continue;
            spieler.sendOverlayMessage(Component.empty());
            // durchlass lässt das Öffnen an vorOeffnen vorbei
            durchlass = true;
            try {
                FurnitureService.open(spieler, lauf.ort(), lauf.profil(), 0);
            } finally {
                durchlass = false;
            }
        }
    }

    // ───────────────────── Entfernen ─────────────────────

    /** Menü eines Sacks geschlossen → Sack zur Prüfung im nächsten Takt vormerken. */
    public static void geschlossen(FurnitureMenu menu) {
        try {
            if (menu == null || !(menu.ownerLevel() instanceof ServerLevel welt)) return;
            if (menu.profile() == null || !sack(menu.profile().blockId())) return;
            synchronized (OFFEN) {
                // The check is due no earlier than the next tick, after this menu has been closed.
                OFFEN.add(new Offen(welt, menu.position().immutable(), welt.getGameTime() + 1L, 0));
            }
        } catch (RuntimeException | LinkageError e) {
            melde(e);
        }
    }

    /** Takt-Begleiter: prüft fällige Säcke und entfernt leere. */
    static void takt(MinecraftServer server) {
        try {
            laeufe(server);
        } catch (RuntimeException | LinkageError e) {
            melde(e);
            // A failure in laeufe discards all running searches.
            LAEUFE.clear();
        }
        List<Offen> fällig;
        synchronized (OFFEN) {
            if (OFFEN.isEmpty()) return;
            // Take a snapshot and empty the list under the lock; processing happens outside the
            // lock.
            fällig = new ArrayList<>(OFFEN);
            OFFEN.clear();
        }
        List<Offen> bleiben = new ArrayList<>();
        for (Offen o : fällig) {
            try {
                if (o.welt().getServer() != server) continue; // Welt gehört zu einem anderen Server
                if (o.welt().getGameTime() < o.ab()) {
                    bleiben.add(o);
                    continue;
                }
                int stand = pruefe(o);
                // Re-checked every VERZUG ticks while still in use, until MAX_RUNDEN is reached.
                // An entry that throws is not put back.
                if (stand > 0 && o.runden() < MAX_RUNDEN) {
                    bleiben.add(new Offen(o.welt(), o.ort(), o.welt().getGameTime() + VERZUG, o.runden() + 1));
                }
            } catch (RuntimeException | LinkageError e) {
                melde(e);
            }
        }
        if (!bleiben.isEmpty()) {
            synchronized (OFFEN) {
                OFFEN.addAll(bleiben);
            }
        }
    }

    /**
     * Ergebnis: 0 = Block weg ODER behalten, 1 = noch in Benutzung (später erneut).
     */
    private static int pruefe(Offen o) {
        ServerLevel welt = o.welt();
        BlockPos ort = o.ort();
        // Unloaded positions are not loaded just for this check; the entry is dropped.
        if (!welt.isLoaded(ort)) return 0;
        FurnitureSavedData daten = FurnitureSavedData.get(welt);
        FurnitureSavedData.Entry eintrag = daten.find(ort);
        if (eintrag == null || !sack(eintrag.block)) return 0; // weg oder gar kein Sack → nichts zu tun
        // A sack with no compartments, or with any compartment not empty, is kept.
        if (eintrag.compartments.isEmpty() || !eintrag.allEmpty()) return 0;
        // Nur Säcke, deren Fächer alle schon generiert wurden, sind nachweislich leer geräumt
        for (FurnitureSavedData.CompartmentData fach : eintrag.compartments) {
            if (!fach.generated()) return 0;
        }
        // Irgendetwas offen → später erneut prüfen
        for (int i = 0; i < eintrag.compartments.size(); i++) {
            // 1 puts the entry back so it is checked again later.
            if (FurnitureService.activeViewers(welt, ort, eintrag.profile, i) > 0) return 1;
        }
        // Zur Sicherheit gegen das tatsächliche Profil abgleichen
        BlockState zustand = welt.getBlockState(ort);
        FurnitureProfile profil = ProfileRegistry.forState(welt, zustand);
        if (profil == null || !profil.id().equals(eintrag.profile)) return 0;
        daten.remove(ort);
        // Uses the state read before setBlock; after AIR is placed, the id would be that of air.
        welt.levelEvent(2001, ort, Block.getId(zustand));
        welt.setBlock(ort, Blocks.AIR.defaultBlockState(), 3);
        if (gemeldet++ < 5) {
            LOGGER.info("B7_SAECKE leer und entfernt: {} bei {}", eintrag.block, ort.toShortString());
        }
        return 0;
    }

    private static void melde(Throwable e) {
        if (fehler++ < 3) LOGGER.error("B7_SAECKE Fehler", e);
    }
}
