/*
 * Schedules supply drops near a random living player, announces them and places a chest once its
 * chunk is loaded, then keeps each landed chest smoking until it is removed. Every server tick,
 * `takt` forwards the server to two other tick handlers, and once per second it runs `lauf`.
 * `lauf` computes the current schedule section, plans at most one drop (`abwurf`), lands planned
 * drops (`landen`), maintains landed chests (`pflegen`) and writes the state file only when
 * something changed. The per-server `Stand` holds the planned drops and landed chests as long
 * arrays and is persisted as properties text. `fuelle` is a separate entry point for filling a
 * container, and it adds extra loot when the container belongs to the airdrop profile.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Block 7, Versorgungsabwurf.
 *
 * Alle {@code airDropFrequency}/24 Tage wird eine Kiste 96 bis 256 Bloecke neben einem zufaelligen
 * lebenden Spieler geplant und allen Spielern gemeldet (mit Koordinaten, wenn {@code airDropMarker}
 * gesetzt ist, sonst nur mit Richtung). Sobald der Chunk geladen ist, landet die Kiste.
 *
 * Mehr als drei unmarkierte Kisten gibt es nicht; die aeltesten werden zum Abbau markiert. Eine
 * Kiste wird abgebaut, wenn alle Faecher erzeugt und leer sind, oder wenn sie markiert ist und
 * gerade niemand hineinschaut.
 */
public final class B7Abwurf {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * File name inside the world root directory. It is read once per server and rewritten after
     * each change.
     */
    private static final String DATEI = "block7-abwurf.properties";
    /**
     * Block id used both to place the chest and to recognise it again later.
     */
    private static final Identifier KISTE = Identifier.fromNamespaceAndPath("b7_decor", "airdrop");
    /**
     * Compass sectors indexed by `melde`, starting east and turning clockwise.
     */
    private static final String[] RICHTUNG = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
    /**
     * Number of unmarked landed chests that may exist before the oldest are marked for removal.
     */
    private static final int HOECHSTENS = 3;
    private static final String[] AUSRUESTUNG = {"weapons", "tools", "ammunition"};
    /**
     * Orange dust at scale 4, used for the tall smoke column above each landed chest.
     */
    private static final DustParticleOptions RAUCH = new DustParticleOptions(0xFF7A1A, 4.0F);
    /**
     * Weak keys let the state of a stopped server be collected; `lauf` loads an entry lazily on
     * first use.
     */
    private static final Map<MinecraftServer, Stand> WELTEN = new WeakHashMap<>();
    /**
     * Set before the reflective lookup, so a failed lookup is never repeated.
     */
    private static boolean gesucht;
    private static Method linear;
    /**
     * Shared by `takt` and `fuelle`, so only the first three errors from either path are logged.
     */
    private static int fehler;

    private B7Abwurf() {
    }

    /**
     * Runs the other two tick handlers every tick, but does drop work only when the tick count
     * leaves remainder 7 modulo 20, which is once per second. Exceptions and linkage errors from
     * `lauf` are caught so they cannot break the tick loop.
     */
    public static void takt(ServerTickEvent.Post ereignis) {
        MinecraftServer server = ereignis.getServer();
        if (server != null) {
            B7Saecke.takt(server);
            B7Regale.takt(server);
        }
        if (server == null || server.getTickCount() % 20 != 7) {
            return;
        }
        try {
            lauf(server);
        } catch (RuntimeException | LinkageError exception) {
            if (fehler++ < 3) {
                LOGGER.error("B7_ABWURF Fehler", exception);
            }
        }
    }

    private static void lauf(MinecraftServer server) {
        ServerLevel welt = server.overworld();
        Stand stand = WELTEN.computeIfAbsent(server, B7Abwurf::lade);
        // Uses the external rule clock if one is available, and otherwise uses the overworld
        // clock.
        long zeit = linear(welt.getOverworldClockTime());
        // The setting is in hours, so values below 24 disable planning. Landing and maintenance
        // still run below 24.
        int punkte = B7LootRegeln.wert("airDropFrequency", 0);
        boolean geaendert = false;
        // Abschnittsnummer, um 18000 Ticks verschoben; beim ersten Lauf oder Ruecksprung nur merken.
        if (punkte >= 24) {
            // Integer division gives whole days; 50 hours gives a period of 2 days (48000 ticks).
            // With 24 the value rises whenever the clock passes 6000, 30000 and so on. A jump
            // across several sections still plans only one drop.
            long naechster = Math.floorDiv(zeit + 18000L, 24_000L * (punkte / 24));
            if (stand.letzter == Long.MIN_VALUE || naechster < stand.letzter) {
                stand.letzter = naechster;
                geaendert = true;
            } else if (naechster > stand.letzter) {
                stand.letzter = naechster;
                geaendert = true;
                abwurf(welt, stand, zeit);
            }
        }
        geaendert |= landen(welt, stand);
        geaendert |= pflegen(welt, stand);
        if (geaendert) {
            speichere(server, stand);
        }
    }

    /**
     * Draws a target 96 to 256 blocks from one living, non-spectator player and records it as
     * planned, with a zero retry count. If all eight tries fall outside the world border, nothing
     * is planned and the section is still used up.
     */
    private static void abwurf(ServerLevel welt, Stand stand, long zeit) {
        List<ServerPlayer> spieler = new ArrayList<>();
        for (ServerPlayer spieler2 : welt.players()) {
            if (!spieler2.isSpectator() && spieler2.isAlive()) {
                spieler.add(spieler2);
            }
        }
        if (spieler.isEmpty()) {
            return;
        }
        RandomSource random = welt.getRandom();
        ServerPlayer opfer = spieler.get(random.nextInt(spieler.size()));
        // Ein Ziel ausserhalb der Weltgrenze wird bis zu achtmal neu gewuerfelt.
        for (int versuch = 0; versuch < 8; versuch++) {
            double winkel = random.nextDouble() * Math.PI * 2.0D;
            int radius = 96 + random.nextInt(161);
            int xx = (int) Math.floor(opfer.getX() + Math.cos(winkel) * radius);
            int zz = (int) Math.floor(opfer.getZ() + Math.sin(winkel) * radius);
            if (!welt.getWorldBorder().isWithinBounds(new BlockPos(xx, 64, zz))) {
                continue;
            }
            stand.offen.add(new long[]{xx, zz, zeit, 0});
            // The marker setting defaults to on when it is not configured.
            boolean marke = B7LootRegeln.wert("airDropMarker", 1) != 0;
            // The message goes to every player in the overworld, including spectators and dead
            // players.
            for (ServerPlayer spieler2 : welt.players()) {
                melde(spieler2, xx, zz, marke);
            }
            LOGGER.info("B7_ABWURF geplant x={} z={} marke={}", xx, zz, marke);
            return;
        }
    }

    /**
     * Sends one player either the coordinates with a rounded distance to the block centre, or only
     * the direction. Distance and direction are measured from that player, not from the chosen
     * player.
     */
    private static void melde(ServerPlayer spieler, int xx, int zz, boolean marke) {
        double dx = xx + 0.5D - spieler.getX();
        double dz = zz + 0.5D - spieler.getZ();
        int entfernung = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // Achtelsektor ab Osten, im Uhrzeigersinn (+z ist Sueden).
        int himmel = Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (Math.PI / 4.0D)), 8);
        MutableComponent richtung = Component.translatable(
                "message.b7_loot.airdrop.dir." + RICHTUNG[himmel]);
        spieler.sendSystemMessage(marke
                ? Component.translatable("message.b7_loot.airdrop.marked", String.valueOf(xx), String.valueOf(zz),
                        String.valueOf(entfernung), richtung)
                : Component.translatable("message.b7_loot.airdrop.heard", richtung));
    }

    /**
     * Places each planned drop whose chunk is loaded and moves it to the landed list, then
     * enforces the cap on unmarked chests.
     */
    private static boolean landen(ServerLevel welt, Stand stand) {
        boolean geaendert = false;
        Iterator<long[]> iterator = stand.offen.iterator();
        while (iterator.hasNext()) {
            long[] kiste = iterator.next();
            int xx = (int) kiste[0];
            int zz = (int) kiste[1];
            // Targets in unloaded chunks wait for a later pass, so chunks are never loaded here.
            if (welt.getChunkSource().getChunkNow(xx >> 4, zz >> 4) == null) {
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.getOptional(KISTE).orElse(null);
            if (block == null || block == Blocks.AIR) {
                // Der Kistenblock fehlt: der Wurf wird gestrichen, statt ewig zu warten.
                LOGGER.warn("B7_ABWURF Kiste {} fehlt", KISTE);
                iterator.remove();
                geaendert = true;
                continue;
            }
            BlockPos zieh = platz(welt, xx, zz);
            if (zieh == null) {
                // Kein Landeplatz: nach zehn Fehlversuchen wird das Ziel um bis zu 24 Bloecke
                // verschoben.
                kiste[3]++;
                if (kiste[3] >= 10) {
                    // Each axis moves by -24 to +24 blocks.
                    kiste[0] += welt.getRandom().nextInt(49) - 24;
                    kiste[1] += welt.getRandom().nextInt(49) - 24;
                    kiste[3] = 0;
                    geaendert = true;
                }
                continue;
            }
            // Flag 3 updates neighbours and sends the change to clients.
            welt.setBlock(zieh, block.defaultBlockState(), 3);
            // The landed record keeps the planning time with a removal mark of 0. Appending keeps
            // the list in landing order, oldest first.
            stand.kisten.add(new long[]{zieh.getX(), zieh.getY(), zieh.getZ(), kiste[2], 0});
            iterator.remove();
            geaendert = true;
            LOGGER.info("B7_ABWURF gelandet x={} y={} z={}", zieh.getX(), zieh.getY(), zieh.getZ());
        }
        // Ueberzahl: die aeltesten unmarkierten Kisten werden zum Abbau markiert, bis drei uebrig
        // sind.
        int aktiv = 0;
        for (long[] kiste : stand.kisten) {
            aktiv += kiste[4] == 0 ? 1 : 0;
        }
        // Walks from the oldest chest; with five unmarked chests the first two are marked.
        for (long[] kiste : stand.kisten) {
            if (aktiv <= HOECHSTENS) {
                break;
            }
            if (kiste[4] == 0) {
                kiste[4] = 1;
                aktiv--;
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * Tries the exact target first, then up to eleven random spots within 6 blocks on each axis.
     * It returns the first spot with a replaceable, dry block, a dry sturdy top face below and a
     * replaceable block above, or null if none fits.
     */
    private static BlockPos platz(ServerLevel welt, int xx, int zz) {
        RandomSource random = welt.getRandom();
        for (int versuch = 0; versuch < 12; versuch++) {
            int x = versuch == 0 ? xx : xx + random.nextInt(13) - 6;
            int z = versuch == 0 ? zz : zz + random.nextInt(13) - 6;
            if (welt.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue;
            }
            // The heightmap gives the first free block above solid ground, ignoring leaves.
            int y = welt.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Keeps room below and above the spot and stays inside the build height.
            if (y <= welt.getMinY() + 1 || y >= welt.getMaxY() - 3) {
                continue;
            }
            var zieh = new BlockPos(x, y, z);
            var unten = zieh.below();
            var oben = zieh.above();
            var start = welt.getBlockState(zieh);
            var grund = welt.getBlockState(unten);
            if (start.canBeReplaced() && start.getFluidState().isEmpty()
                    && grund.getFluidState().isEmpty()
                    && grund.isFaceSturdy(welt, unten, Direction.UP)
                    && welt.getBlockState(oben).canBeReplaced()) {
                return zieh;
            }
        }
        return null;
    }

    /**
     * For each landed chest in a loaded chunk, either removes it, with its furniture data, or
     * emits the smoke signal.
     */
    private static boolean pflegen(ServerLevel welt, Stand stand) {
        boolean geaendert = false;
        FurnitureSavedData daten = null;
        Iterator<long[]> iterator = stand.kisten.iterator();
        while (iterator.hasNext()) {
            long[] kiste = iterator.next();
            var zieh = new BlockPos((int) kiste[0], (int) kiste[1], (int) kiste[2]);
            if (welt.getChunkSource().getChunkNow(zieh.getX() >> 4, zieh.getZ() >> 4) == null) {
                continue;
            }
            var block = welt.getBlockState(zieh).getBlock();
            if (!KISTE.equals(BuiltInRegistries.BLOCK.getKey(block))) {
                // Die Kiste ist nicht mehr da: der Wurf ist vorbei.
                iterator.remove();
                geaendert = true;
                continue;
            }
            // The furniture data is fetched only once a loaded chest actually needs it.
            if (daten == null) {
                daten = FurnitureSavedData.get(welt);
            }
            FurnitureSavedData.Entry eintrag = daten.find(zieh);
            // Solange jemand ein Fach offen hat, wird nicht abgebaut.
            boolean benutzt = eintrag != null && benutzt(welt, zieh, eintrag);
            // A chest without a furniture entry is never counted as emptied, so only its removal
            // mark can remove it.
            boolean geleert = eintrag != null && !benutzt && durchsucht(eintrag) && eintrag.allEmpty();
            if (geleert || (kiste[4] != 0 && !benutzt)) {
                // The furniture entry is dropped before the block is set to air.
                daten.remove(zieh);
                welt.setBlock(zieh, Blocks.AIR.defaultBlockState(), 3);
                iterator.remove();
                geaendert = true;
                LOGGER.info("B7_ABWURF abgebaut x={} y={} z={} geleert={}", zieh.getX(), zieh.getY(),
                        zieh.getZ(), geleert);
            } else {
                // Fourteen dust particles spread 3.5 blocks vertically around five blocks above
                // the chest.
                welt.sendParticles(RAUCH, true, true,
                        zieh.getX() + 0.5D, zieh.getY() + 5.0D, zieh.getZ() + 0.5D, 14, 0.35D, 3.5D, 0.35D, 0.0D);
                for (int woge = 0; woge < 2; woge++) {
                    // A count of 0 makes the offsets a direction, so each puff rises straight up
                    // at speed 0.07, from 1.6 and then 2.2 blocks above the chest.
                    welt.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, true,
                            zieh.getX() + 0.5D, zieh.getY() + 1.6D + woge * 0.6D, zieh.getZ() + 0.5D,
                            0, 0.0D, 1.0D, 0.0D, 0.07D);
                }
            }
        }
        return geaendert;
    }

    /**
     * Fills a container from its loot table, either the table itself or a derived table, depending
     * on the id and the profile. Airdrop chests skip the planned-empty check and the non-empty
     * step, and instead get extra loot from tables that share the tier suffix of the id.
     */
    public static void fuelle(LootTable tabelle, Container behaelter, LootParams parameter, long samen,
            FurnitureProfile profil, String holtabellenId) {
        // Ohne Tabellen-Id wird die Tabelle unveraendert gefuellt.
        if (holtabellenId == null) {
            tabelle.fill(behaelter, parameter, samen);
            return;
        }
        // A null profile counts as ordinary furniture.
        boolean abwurf = profil != null && "airdrop".equals(profil.id());
        // Als leer geplante Moebel bleiben leer; Abwurfkisten sind davon ausgenommen.
        if (!abwurf && B7Regale.leerGeplant(samen, holtabellenId)) {
            return;
        }
        // The base loot is placed before the extra loot, so a failure in the extra loot keeps it.
        LootTable auszug = B7Beute.tafel(tabelle, parameter, samen, holtabellenId);
        auszug.fill(behaelter, parameter, samen);
        if (!abwurf) {
            B7Regale.nichtLeer(auszug, behaelter, parameter, samen);
            return;
        }
        try {
            // Zusatzbeute der Abwurfkiste in derselben Stufe: Nahrung, Medizin, eine Ausruestungsart
            // je nach Samen, dazu Buecher.
            String enden = holtabellenId.contains("_tier_")
                    ? holtabellenId.substring(holtabellenId.indexOf("_tier_")) : "";
            // floorMod keeps the index in 0..2 for negative seeds too; a seed of -4 selects
            // "ammunition".
            String[] quellen = {"food", "medical", AUSRUESTUNG[(int)
                    Math.floorMod(samen, AUSRUESTUNG.length)]};
            var beutezeug = parameter.getLevel().getServer().reloadableRegistries();
            for (int q = 0; q < quellen.length; q++) {
                var verbundener = beutezeug.getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + quellen[q] + enden)));
                // Each extra table gets its own seed offset, so the three tables do not roll
                // identically.
                verbundener.fill(behaelter, parameter, samen + 7_919L * (q + 1));
            }
            // The book random source is derived from the same seed, so the same container gets the
            // same books.
            B7Buecher.lege(behaelter, RandomSource.create(samen ^ 0x42554348L), 2, 50);
        } catch (RuntimeException fehlgriff) {
            if (fehler++ < 3) {
                LOGGER.error("B7_ABWURF Zusatzbeute fehlgeschlagen", fehlgriff);
            }
        }
    }

    /**
     * True only if the entry has at least one compartment and every compartment is generated. An
     * empty list yields false, so such a chest is never seen as emptied.
     */
    private static boolean durchsucht(FurnitureSavedData.Entry eintrag) {
        for (FurnitureSavedData.CompartmentData fach : eintrag.compartments) {
            if (!fach.generated()) {
                return false;
            }
        }
        return !eintrag.compartments.isEmpty();
    }

    /**
     * True as soon as any compartment index has an active viewer.
     */
    private static boolean benutzt(ServerLevel welt, BlockPos zieh, FurnitureSavedData.Entry eintrag) {
        for (int fach = 0; fach < eintrag.compartments.size(); fach++) {
            if (FurnitureService.activeViewers(welt, zieh, eintrag.profile, fach) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the external clock method once. If the lookup fails, or any later call fails, it
     * keeps the given world time from then on.
     */
    private static long linear(long zeit) {
        if (!gesucht) {
            gesucht = true;
            try {
                linear = Class.forName("de.morau.dtccore.B7CoreRegeln", true,
                        B7Abwurf.class.getClassLoader()).getMethod("linear", long.class);
            } catch (ReflectiveOperationException | LinkageError ausfall) {
                // Ohne Kern gilt die Weltuhr.
                LOGGER.warn("B7_ABWURF ohne Kern-Uhr, nutze Weltuhr: {}", ausfall.toString());
            }
        }
        Method merk = linear;
        if (merk == null) {
            return zeit;
        }
        try {
            // A result that is not a Number raises a ClassCastException, which the
            // RuntimeException branch catches.
            return ((Number) merk.invoke(null, zeit)).longValue();
        } catch (ReflectiveOperationException | RuntimeException ausfall) {
            linear = null;
            LOGGER.warn("B7_ABWURF Kern-Uhr fehlgeschlagen, nutze Weltuhr: {}", ausfall.toString());
            return zeit;
        }
    }

    private static Path datei(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(DATEI);
    }

    /**
     * Returns an empty state if the file is missing. On an unreadable file or a bad number it
     * returns whatever was parsed up to that point, and the next save overwrites the file.
     */
    private static Stand lade(MinecraftServer server) {
        var stand = new Stand();
        var eigenschaften = new Properties();
        try (BufferedReader lesen = Files.newBufferedReader(datei(server), StandardCharsets.UTF_8)) {
            eigenschaften.load(lesen);
            stand.letzter = Long.parseLong(eigenschaften.getProperty("letzter",
                    String.valueOf(Long.MIN_VALUE)).trim());
            lies(eigenschaften.getProperty("offen", ""), 4, stand.offen);
            lies(eigenschaften.getProperty("kisten", ""), 5, stand.kisten);
        } catch (NoSuchFileException fehlt) {
            // Noch keine Datei: leerer Stand.
        } catch (IOException | IllegalArgumentException ausfall) {
            LOGGER.warn("B7_ABWURF Stand nicht lesbar", ausfall);
        }
        return stand;
    }

    /**
     * Records are separated by ";" and fields by ",". A record with the wrong field count is
     * skipped, but a bad number throws to the caller.
     */
    private static void lies(String text, int arity, List<long[]> ziel) {
        for (var satz : text.split(";")) {
            var teile = satz.trim().split(",");
            if (teile.length != arity) {
                continue;
            }
            var stueck = new long[arity];
            for (int i = 0; i < arity; i++) {
                stueck[i] = Long.parseLong(teile[i].trim());
            }
            ziel.add(stueck);
        }
    }

    /**
     * Inverse of `lies`: {1,2,3,0} and {4,5,6,1} become "1,2,3,0;4,5,6,1".
     */
    private static String schreib(List<long[]> liste) {
        var satzteile = new StringBuilder();
        for (long[] satz : liste) {
            if (!satzteile.isEmpty()) {
                satzteile.append(';');
            }
            for (int i = 0; i < satz.length; i++) {
                satzteile.append(i == 0 ? "" : ",").append(satz[i]);
            }
        }
        return satzteile.toString();
    }

    /**
     * Writes the schedule section and both lists. Failures are only logged, so the state stays in
     * memory and is written again on the next change.
     */
    private static void speichere(MinecraftServer server, Stand stand) {
        var eigenschaften = new Properties();
        eigenschaften.setProperty("version", "1");
        eigenschaften.setProperty("letzter", String.valueOf(stand.letzter));
        eigenschaften.setProperty("offen", schreib(stand.offen));
        eigenschaften.setProperty("kisten", schreib(stand.kisten));
        Path ziel = datei(server);
        Path merk = ziel.resolveSibling(DATEI + ".neu");
        try {
            try (BufferedWriter schreiben = Files.newBufferedWriter(merk, StandardCharsets.UTF_8)) {
                eigenschaften.store(schreiben, "Block 7 Versorgungsabwurf");
            }
            // Erst vollstaendig in die Nebendatei schreiben, dann die alte ersetzen.
            Files.move(merk, ziel, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ausfall) {
            LOGGER.warn("B7_ABWURF Stand nicht speicherbar", ausfall);
        }
    }

    /**
     * Mutable state for one server, touched only by the tick path and the loading and saving
     * helpers.
     */
    private static final class Stand {
        /**
         * Long.MIN_VALUE means no section is known yet, so the first run only records the section.
         */
        long letzter = Long.MIN_VALUE;
        // Geplante Abwuerfe: x, z, Zeit, Fehlversuche.
        final List<long[]> offen = new ArrayList<>();
        // Gelandete Kisten, aelteste zuerst: x, y, z, Zeit, Abbau-Marke.
        final List<long[]> kisten = new ArrayList<>();
    }
}
