package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Die Beute folgt dem Gebaeude. Allgemeine Tafeln werden je nach Thema des Gebaeudes gegen
 * passende Tafeln aus b7_loot getauscht, und die Beutestufe einer Kiste kann in einem Gebaeude
 * ueber dem Biom mit etwas Glueck um eine Stufe steigen.
 *
 * <p>Fehlen die Siedlungen, bleiben die Tafeln und Stufen unveraendert.</p>
 */
final class B7Beute {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Thema eines Gebaeudes. Es leitet sich aus der Kennung ab. */
    enum Thema { KEINS, MEDIZIN, WERKSTATT, POLIZEI, MILITAER, WAFFEN, ESSEN, VERSTECK }

    /** Allgemeine Tafeln, die gegen eine zum Gebaeude passende getauscht werden duerfen. */
    private static final Set<String> ALLGEMEIN = Set.of(
            "residential", "residential_one", "residential_two",
            "office", "office_one",
            "supplies", "supplies_one", "supplies_two",
            "travel", "travel_two",
            "personal_effects");

    /** Tafeln, aus denen ein Versteck zufaellig eine zieht. */
    private static final String[] VERSTECK = { "military", "ammunition", "medical", "food", "tools" };

    /** 60 Sekunden in Takten: so lange gilt ein Block ohne gefundenes Gebaeude als bekannt. */
    private static final long MERKDAUER = 1_200L;

    /** Gemerktes Gebaeude zu einem Block, gueltig bis zum Spieltakt {@code bis}. */
    record Ort(String id, int stufe, Thema thema, long bis) { }

    /**
     * Access-ordered LinkedHashMap with removeEldestEntry: it holds at most 2048 blocks and drops
     * the one used least recently. Even get() reorders the entries, so every access must hold the
     * MERK lock.
     */
    private static final Map<Long, Ort> MERK = new LinkedHashMap<>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Ort> entry) {
            return size() > 2_048;
        }
    };
    /**
     * The cache belongs to one server, and ort() empties it when a different server object
     * appears. The key is only the block position.
     */
    private static MinecraftServer merkServer;

    // Reflexion zur DTC-Schnittstelle. b7-loot bleibt ohne diese Abhaengigkeit ladbar.
    private static boolean gesucht;
    /**
     * All of these stay null until verbinde() succeeds. If that attempt fails they stay null for
     * good, because gesucht is set before it.
     */
    private static Method getApi;
    private static Method findPois;
    private static Method buildingId;
    private static Method propertyBounds;
    private static Method contains;
    private static Method biomeTier;
    private static Method highestTier;

    /**
     * These cap the log output at three errors, five table swaps and five tier raises.
     */
    private static int fehler;
    private static int gemeldet;
    private static int gehoben;

    private B7Beute() { }

    /** Leitet das Thema aus der Gebaeudekennung ab. */
    static Thema thema(String gebaeude) {
        // Null counts as an empty id and yields KEINS.
        String s = gebaeude == null ? "" : gebaeude.toLowerCase(Locale.ROOT);
        // These are substring tests and the first match wins, so order decides overlaps. Any id
        // containing "bunker" is VERSTECK, even with a "dtc_mil_" prefix.
        if (s.contains("bunker")) return Thema.VERSTECK;
        if (s.contains("dtc_mil_") || hat(s, "zeughaus", "kaserne", "garnison")) return Thema.MILITAER;
        if (hat(s, "polizei")) return Thema.POLIZEI;
        if (hat(s, "waffenhandel", "buechsenmacher", "jagdhaus")) return Thema.WAFFEN;
        if (hat(s, "klinik", "apotheke", "krankenhaus", "hospital", "bettenhaus",
                   "arztpraxis", "labor", "forschung", "biostation", "cdc")) return Thema.MEDIZIN;
        if (hat(s, "meisterei", "bahnwart", "baumarkt", "werkhof", "werkstatt", "giesserei",
                   "saege", "ziegelei", "feuerwache", "schmiede",
                   "gas_station", "tankstelle")) return Thema.WERKSTATT;
        if (hat(s, "supermarkt", "kaufhaus", "ladenzeile", "gasthof", "kneipe", "rasthof",
                   "hotel", "motel", "baeckerei", "kiosk", "coffee_shop", "diner",
                   "kuehlhaus", "gasthaus")) return Thema.ESSEN;
        return Thema.KEINS;
    }

    private static boolean hat(String s, String... teile) {
        for (String t : teile) {
            if (s.contains(t)) return true;
        }
        return false;
    }

    /**
     * Deterministic bit mixer: the same input always gives the same output, and neighbouring seeds
     * give unrelated results.
     */
    private static long misch(long x) {
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return x ^ (x >>> 33);
    }

    /* ---------------------------------------------------------------- Tausch */

    /**
     * Tauscht eine allgemeine Tafel gegen eine zum Gebaeude passende aus b7_loot aus.
     * Gibt es die Ersatztafel nicht, bleibt die urspruengliche.
     */
    static LootTable tafel(LootTable tafel, LootParams params, long seed, String id) {
        try {
            // Example: "residential_tier_3" gives stamm "residential" and keeps "_tier_3" for the
            // replacement, so a medical building looks up "furniture/medical_tier_3".
            int tor = id.indexOf("_tier_");
            String stamm = tor < 0 ? id : id.substring(0, tor);
            if (!ALLGEMEIN.contains(stamm)) return tafel;

            // Without an origin there is no block to look up a building for.
            Vec3 ort = params.contextMap().get(LootContextParams.ORIGIN);
            if (ort == null) return tafel;

            ServerLevel level = params.getLevel();
            Ort gebaeude = ort(level, BlockPos.containing(ort));

            boolean supplies = stamm.startsWith("supplies");
            // A roll from 0 to 99, fixed by the seed. The XOR keeps it apart from misch(seed),
            // which picks the hideout table.
            int zahl = (int) Math.floorMod(misch(seed ^ 0x5deece66dL), 100L);
            String ziel = wahl(gebaeude.thema(), supplies, zahl, seed);
            if (ziel == null) return tafel;

            // Die Stufe der urspruenglichen Tafel wird an die Ersatztafel angehaengt.
            String ersatz = "furniture/" + ziel + (tor < 0 ? "" : id.substring(tor));
            LootTable ersetzt = level.getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                            Identifier.fromNamespaceAndPath("b7_loot", ersatz)));
            // An unknown key yields LootTable.EMPTY, which counts as no replacement.
            if (ersetzt == LootTable.EMPTY) return tafel;

            if (gemeldet++ < 5) {
                LOGGER.info("B7_BEUTE gebaeude={} thema={} {} -> {}",
                        gebaeude.id(), gebaeude.thema(), stamm, ziel);
            }
            return ersetzt;
        } catch (RuntimeException | LinkageError e) {
            // Any failure here leaves the loot unchanged.
            melde(e);
            return tafel;
        }
    }

    /** Waehlt die Ersatztafel nach Thema und Wurf; {@code null} laesst die Tafel, wie sie ist. */
    private static String wahl(Thema thema, boolean supplies, int zahl, long seed) {
        return switch (thema) {
            // Supplies tables are swapped more often: 50 of 100 rolls here against 35.
            case MEDIZIN -> zahl < (supplies ? 50 : 35) ? "medical" : null;
            case ESSEN -> zahl < (supplies ? 50 : 30) ? "food" : null;
            case WERKSTATT -> zahl < (supplies ? 50 : 30) ? "tools" : null;
            case POLIZEI -> zahl < 25 ? "law_enforcement" : null;
            // Rolls 0 to 9 give ammunition and 10 to 39 give military; the other 60 keep the
            // table.
            case MILITAER -> zahl < 10 ? "ammunition" : zahl < 40 ? "military" : null;
            case WAFFEN -> zahl < 20 ? "weapons" : zahl < 45 ? "ammunition" : null;
            // The table is picked from a different hash of the seed than the roll, so the choice
            // among the five does not depend on passing the 60 test.
            case VERSTECK -> zahl < 60
                    ? VERSTECK[(int) Math.floorMod(misch(seed) >>> 8, (long) VERSTECK.length)]
                    : null;
            case KEINS -> null;
        };
    }

    /* -------------------------------------------------------------- Stufe */

    /**
     * Hebt die Beutestufe einer Kiste in einem Gebaeude ueber dem Biom mit etwas Glueck um eine Stufe,
     * hoechstens bis zur freigeschalteten Stufe des Spielers und der hoechsten Stufe des Moebels.
     * Abgesenkt wird nichts.
     */
    public static int stufe(int gewurfelt, ServerPlayer spieler, BlockPos wo, FurnitureProfile profil) {
        // Only tiers 1 to 5 can be raised. Anything else, or a missing argument, passes through
        // unchanged.
        if (gewurfelt < 1 || gewurfelt >= 6 || spieler == null || wo == null || profil == null) {
            return gewurfelt;
        }

        try {
            ServerLevel level = spieler.level();
            Ort gebaeude = ort(level, wo);
            // Stufe 0 means no building was found. Null methods mean the settlements API is not
            // connected.
            if (gebaeude.stufe() < 1 || biomeTier == null || highestTier == null) return gewurfelt;

            // Hideouts count one tier above their building tier.
            int nominal = gebaeude.stufe() + (gebaeude.thema() == Thema.VERSTECK ? 1 : 0);
            int biom = ((Number) biomeTier.invoke(null, level, wo)).intValue();
            if (nominal <= biom) return gewurfelt;

            // Die Chance waechst mit dem Abstand zum Biom um 25 je Stufe, hoechstens 75 von 100.
            int glueck = (int) Math.floorMod(misch(wo.asLong() * 31L + gewurfelt), 100L);
            // The roll depends only on block and rolled tier, so the same chest with the same roll
            // always decides the same way. Example: nominal 4 and biome 2 give a chance of 50; a
            // gap of 3 or more gives 75.
            if (glueck >= Math.min(75, (nominal - biom) * 25)) return gewurfelt;

            int freigeschaltet = ((Number) highestTier.invoke(null, spieler)).intValue();
            // It starts at 1, so furniture without compartments still allows tier 1.
            int vorhanden = 1;
            for (FurnitureProfile.Compartment c : profil.compartments()) {
                vorhanden = Math.max(vorhanden, LootProgressionBridge.maximumTier(c.lootProfile()));
            }
            // Example: rolled 3, player unlocked 5 and furniture maximum 4 give 4. If the player
            // has unlocked only 2, it stays 3, because the outer max never lowers.
            int ziel = Math.max(gewurfelt, Math.min(gewurfelt + 1, Math.min(freigeschaltet, vorhanden)));

            if (ziel > gewurfelt && gehoben++ < 5) {
                LOGGER.info("B7_BEUTE gebaeude={} stufe={} biom={} beutestufe {} -> {}",
                        gebaeude.id(), nominal, biom, gewurfelt, ziel);
            }
            return ziel;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            melde(e);
            return gewurfelt;
        }
    }

    /* ----------------------------------------------------------- Gebaeude */

    /** Das Gebaeude zum Block: erst das Merkbild, dann der Index der DTC-Siedlungen. */
    static Ort ort(ServerLevel level, BlockPos wo) {
        // The search below runs without the lock. Two callers for the same block may both search,
        // and the later put wins.
        long jetzt = level.getGameTime();
        long schluessel = wo.asLong();
        synchronized (MERK) {
            if (merkServer != level.getServer()) {
                MERK.clear();
                merkServer = level.getServer();
            }
            Ort gemerkt = MERK.get(schluessel);
            // Ein gefundenes Gebaeude bleibt gemerkt; Unbekanntes gilt nur kurz.
            if (gemerkt != null && (gemerkt.stufe() > 0 || jetzt < gemerkt.bis())) return gemerkt;
        }

        Ort frisch = suche(level, wo, jetzt);
        synchronized (MERK) {
            MERK.put(schluessel, frisch);
        }
        return frisch;
    }

    private static Ort suche(ServerLevel level, BlockPos wo, long jetzt) {
        // The result for no building: stufe 0, expiring MERKDAUER ticks from now so that the block
        // is searched again later.
        Ort leer = new Ort("", 0, Thema.KEINS, jetzt + MERKDAUER);
        verbinde();
        if (getApi == null) return leer;
        try {
            Object api = getApi.invoke(null, level.getServer());
            // Hoehere Stufen werden zuerst gefragt.
            for (int stufe = 6; stufe >= 1; stufe--) {
                // Radius 128 around the block. The first POI at the highest tier whose property
                // bounds contain the block decides.
                Object treffer = findPois.invoke(api, level, wo, 128, stufe);
                // Anything that is not a List counts as no hit for that tier.
                if (!(treffer instanceof List<?> liste)) continue;
                for (Object poi : liste) {
                    Object grundriss = poi == null ? null : propertyBounds.invoke(poi);
                    if (grundriss == null || !Boolean.TRUE.equals(contains.invoke(grundriss, wo))) continue;

                    // A null building id becomes the string "null", whose theme is KEINS.
                    String id = String.valueOf(buildingId.invoke(poi));
                    return new Ort(id, stufe, thema(id), Long.MAX_VALUE);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            melde(e);
        }
        return leer;
    }

    /** Sucht einmalig per Reflexion die Schnittstelle der DTC-Siedlungen. */
    private static synchronized void verbinde() {
        // This runs only once, so a failed attempt is not retried.
        if (gesucht) return;
        gesucht = true;
        try {
            ClassLoader dtc = B7Beute.class.getClassLoader();
            String p = "de.sevendaystocraft.settlements.runtime.api.";
            Method get = Class.forName(p + "DtcSettlementsApi", true, dtc)
                    .getMethod("get", MinecraftServer.class);
            Method finde = Class.forName(p + "SettlementApi", true, dtc)
                    .getMethod("findMissionPoisAround", ServerLevel.class, BlockPos.class, int.class, int.class);
            Class<?> poi = Class.forName(p + "PoiRecord", true, dtc);
            Method contains = Class.forName(p + "BlockBox", true, dtc).getMethod("contains", BlockPos.class);

            Method buildingId = poi.getMethod("buildingId");
            Method propertyBounds = poi.getMethod("propertyBounds");
            Class<?> fortschritt = Class.forName(p + "LootProgressionApi", true, dtc);
            Method biomStufe = fortschritt.getMethod("biomeTier", ServerLevel.class, BlockPos.class);
            Method freigeschaltet = fortschritt.getMethod("highestUnlockedTier", ServerPlayer.class);

            // Erst alle Methoden gefunden, werden sie veroeffentlicht. So greift nie ein halber Satz.
            getApi = get;
            findPois = finde;
            B7Beute.buildingId = buildingId;
            B7Beute.propertyBounds = propertyBounds;
            B7Beute.contains = contains;
            biomeTier = biomStufe;
            highestTier = freigeschaltet;

            LOGGER.info("B7_BEUTE mit Gebaeuden der Siedlungen verbunden");
        } catch (ReflectiveOperationException | LinkageError e) {
            // Missing classes or methods leave every method field null, which turns off table
            // swaps and tier raises.
            LOGGER.warn("B7_BEUTE ohne Gebaeudebezug: {}", e.toString());
        }
    }

    /**
     * Only the first three errors are logged, with their stack trace.
     */
    private static void melde(Throwable e) {
        if (fehler++ < 3) {
            LOGGER.error("B7_BEUTE Fehler", e);
        }
    }
}
