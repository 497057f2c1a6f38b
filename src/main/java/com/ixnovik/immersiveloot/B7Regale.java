/*
 * Keeps an integer "leer" block-state property on loot-furniture blocks in step with whether each
 * compartment's planned loot will be empty. Chunk loads queue chunks whose sections may hold such
 * blocks into WARTET. On the server thread, takt drains that queue under a time budget and scans a
 * chunk only once its 3×3 neighbourhood is loaded; other chunks are parked in SPAETER and retried
 * every 20 ticks. For each matching block, gleiche or maschine derive the wanted value from a
 * seeded FurnitureLootPlan plus per-table empty fractions and write it with setBlock, while
 * counters feed a rate-limited log line.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class B7Regale {
	/**
	 * Soft per-tick budget, read in microseconds and scaled to nanoseconds: the default 400 gives
	 * 400,000 ns. It is checked only between chunks.
	 */
	private static final long BUDGET_NANOS = Long.getLong("b7.regale.budgetMikro", 400) * 1_000L;
	/**
	 * Hard limit inside a chunk scan, measured from takt_start. The default 2,000 µs gives 2 ms,
	 * after which the rest of the chunk is re-queued.
	 */
	private static final long HART_NANOS = Long.getLong("b7.regale.hartMikro", 2_000) * 1_000L;
	/**
	 * Start of the current takt run, shared with chunk so the hard limit covers every chunk
	 * scanned in that tick.
	 */
	private static long takt_start;

	/**
	 * Positive and negative caches for leer(), keyed by identity. After its first lookup a block
	 * sits in exactly one of them.
	 */
	private static final Map<Block, IntegerProperty> LEER = new IdentityHashMap<>();
	private static final Map<Block, Boolean> OHNE = new IdentityHashMap<>();
	/**
	 * Palette filter for maybeHas: true for any state whose block has an integer "leer" property.
	 */
	private static final Predicate<BlockState> HAT_LEER = z -> leer(z.getBlock()) != null;

	/**
	 * Chunks waiting to be scanned. The concurrent queue lets chunkGeladen add entries without a
	 * lock against takt's polling.
	 */
	private static final ConcurrentLinkedQueue<Geladen> WARTET = new ConcurrentLinkedQueue<>();
	/**
	 * Deferred chunks. The set dedupes by level and position (ab is always 0 here), and the deque
	 * keeps arrival order for retries and eviction. An entry still in the deque but gone from the
	 * set is dropped when polled.
	 */
	private static final HashSet<Geladen> SPAETER = new HashSet<>();
	private static final ArrayDeque<Geladen> SPAETER_FOLGE = new ArrayDeque<>();
	/**
	 * Cap on deferred entries. When it is exceeded, the oldest entries are evicted from both
	 * structures.
	 */
	private static final int SPAETER_MAX = Integer.getInteger("b7.regale.spaeterMax", 60000);
	private static long nachgeholt;

	/**
	 * Statistics for melde: chunks scanned to completion, shelf blocks seen, blocks changed, total
	 * ns in takt, last log time, the chunk count at the last log, and the longest single takt.
	 */
	private static long chunks;
	private static long regale;
	private static long geaendert;
	private static long nanos;
	private static long naechste_meldung;
	private static long gemeldete_chunks;
	private static long laengster;

	/**
	 * Set after the first logged failure so later failures stay silent.
	 */
	private static boolean gemeldet;

	private B7Regale() { }

	/**
	 * Loot-table id to empty fraction, loaded once on demand. It is volatile so a finished map is
	 * visible to other threads.
	 */
	private static volatile Map<String, Double> leer_anteil;

	/**
	 * Builds the map from the classpath resource; a missing resource yields an empty map. On a
	 * read or parse failure it logs a warning and keeps the entries read so far. The result is
	 * cached either way, so there is no retry.
	 */
	private static Map<String, Double> leer_anteil() {
		var bisher = leer_anteil;
		if (bisher == null) {
			bisher = new HashMap<String, Double>();
			try (var eingang = B7Regale.class.getResourceAsStream("/b7_regale_leer.properties")) {
				if (eingang != null) {
					var eigenschaften = new Properties();
					eigenschaften.load(eingang);
					for (var nummer : eigenschaften.stringPropertyNames()) {
						bisher.put(nummer, Double.parseDouble(eigenschaften.getProperty(nummer).trim()));
					}
				}
			} catch (RuntimeException | IOException ausnahme) {
				LogUtils.getLogger().warn("B7_REGALE Leeranteile nicht gelesen ({})", ausnahme.toString());
			}
			LogUtils.getLogger().info("B7_REGALE Leeranteile fuer {} Beutetabellen", bisher.size());
			leer_anteil = bisher;
		}
		return bisher;
	}

	// SplitMix64-Finalisierer
	private static long misch(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}

	// Deterministisch aus dem Seed: bleibt das Fach laut Leeranteil der Beutetabelle leer?
	static boolean leerGeplant(long seed, String beutetabelle) {
		// A null table never counts as empty. Tier variants share their base entry: "x_tier_2"
		// looks up "x". The seed is mixed, its top 53 bits are scaled into [0,1), and that value
		// is compared with the fraction. So a fraction of 0.25 leaves about a quarter of seeds
		// empty, and the same seed always gives the same answer.
		if (beutetabelle == null) {
			return false;
		}
		var merker = beutetabelle.indexOf("_tier_");
		var nummer = merker < 0 ? beutetabelle : beutetabelle.substring(0, merker);
		var anteil = leer_anteil().get(nummer);
		if (anteil == null || anteil <= 0.0D) {
			return false;
		}
		return (misch(seed ^ 0x7b7c0de5ee12a1L) >>> 11) * 0x1.0p-53F < anteil;
	}

	/**
	 * Refills up to 16 times while the container stays empty, each attempt with a differently
	 * mixed seed (seed plus attempt times a fixed odd step), so the result stays deterministic per
	 * seed. A container still empty after 16 tries is left as is.
	 */
	static void nichtLeer(LootTable tabelle, Container behaelter, LootParams lage, long seed) {
		for (var versuch = 1; versuch <= 16 && behaelter.isEmpty(); versuch++) {
			tabelle.fill(behaelter, lage, misch(seed + (versuch * 0x9e3779b97f4a7c15L)));
		}
	}

	/**
	 * Looks the property up by name once per block and caches either the IntegerProperty or its
	 * absence. A "leer" property of another type counts as absent.
	 */
	private static IntegerProperty leer(Block block) {
		var gefunden = LEER.get(block);
		if (gefunden != null) {
			return gefunden;
		}
		if (OHNE.containsKey(block)) {
			return null;
		}
		if (block.getStateDefinition().getProperty("leer") instanceof IntegerProperty zahl) {
			LEER.put(block, zahl);
			return zahl;
		}
		OHNE.put(block, Boolean.TRUE);
		return null;
	}

	// ab: Blockindex innerhalb des Chunks, ab dem die Pruefung fortgesetzt wird
	private record Geladen(ServerLevel stufe, ChunkPos ort, int ab) {}

	/**
	 * Queues only server levels and fully built LevelChunks, and only when a section's palette may
	 * contain a shelf block. The scan starts at block index 0.
	 */
	public static void chunkGeladen(ChunkEvent.Load ereignis) {
		if (!(ereignis.getLevel() instanceof ServerLevel stufe) || !(ereignis.getChunk() instanceof LevelChunk chunk)) {
			return;
		}
		if (hatRegale(chunk)) {
			WARTET.add(new Geladen(stufe, chunk.getPos(), 0));
		}
	}

	/**
	 * Palette check without reading individual blocks. On any error it answers true, so the chunk
	 * is still queued and the full scan decides.
	 */
	private static boolean hatRegale(LevelChunk chunk) {
		try {
			for (var bereich : chunk.getSections()) {
				if (bereich != null && !bereich.hasOnlyAir() && bereich.maybeHas(HAT_LEER)) {
					return true;
				}
			}
			return false;
		} catch (LinkageError | RuntimeException ausnahme) {
			return true;
		}
	}

	/**
	 * Runs each server tick. On ticks with remainder 3 mod 20 it retries deferred chunks, and
	 * drops all of them if that fails. It then polls queued chunks until the queue is empty or the
	 * soft budget is spent; a chunk without a loaded 3×3 neighbourhood is deferred instead. Any
	 * error empties the queue and is logged only the first time.
	 */
	public static void takt(MinecraftServer server) {
		if (!SPAETER_FOLGE.isEmpty() && server.getTickCount() % 20 == 3) {
			try {
				nachholen(server);
			} catch (LinkageError | RuntimeException ausnahme) {
				SPAETER.clear();
				SPAETER_FOLGE.clear();
			}
		}
		if (WARTET.isEmpty()) {
			// With nothing queued, new results are still reported, but this is checked only every
			// 256 ticks.
			if (chunks > gemeldete_chunks && (server.getTickCount() & 0xff) == 0) {
				melde(System.nanoTime());
			}
			return;
		}
		var beginn = System.nanoTime();
		takt_start = beginn;
		try {
			for (Geladen g; (g = WARTET.poll()) != null;) {
				// Entries whose level belongs to another server are dropped without a scan.
				if (g.stufe != null && g.stufe.getServer() == server) {
					var chunk = bereit(g.stufe, g.ort.getMinBlockX() >> 4, g.ort.getMinBlockZ() >> 4)
							? g.stufe.getChunkSource().getChunkNow(g.ort.x(), g.ort.z())
							: null;
					if (chunk != null) {
						chunk(g.stufe, chunk, g.ab);
					} else {
						spaeter(g);
					}
				}
				// The budget is checked after each chunk, so one chunk can overrun it, up to the
				// hard limit in chunk.
				if (System.nanoTime() - beginn > BUDGET_NANOS) {
					break;
				}
			}
		} catch (LinkageError | RuntimeException ausnahme) {
			if (!gemeldet) {
				gemeldet = true;
				LogUtils.getLogger().warn("B7_REGALE Sichtstand ausgesetzt", ausnahme);
			}
			WARTET.clear();
		}
		var dauer = System.nanoTime() - beginn;
		nanos += dauer;
		// The first chunk is left out of the longest-tick record.
		if (chunks > 1 && dauer > laengster) {
			laengster = dauer;
		}
		melde(System.nanoTime());
	}

	/**
	 * Resets the start index to 0, so a chunk is deferred only once whatever its scan progress,
	 * and it is rescanned from the start.
	 */
	private static void spaeter(Geladen geladen) {
		var vormerkung = geladen.ab == 0 ? geladen : new Geladen(geladen.stufe, geladen.ort, 0);
		if (SPAETER.add(vormerkung)) {
			SPAETER_FOLGE.add(vormerkung);
			while (SPAETER_FOLGE.size() > SPAETER_MAX) {
				SPAETER.remove(SPAETER_FOLGE.poll());
			}
		}
	}

	/**
	 * Looks at up to 8,192 deferred entries from the front, checking elapsed time every 64 entries
	 * and stopping after 0.3 ms. Ready chunks move to WARTET. Chunks of another server, or no
	 * longer loaded, are dropped. Loaded but unready chunks go to the back. Entries already
	 * removed from the set are discarded.
	 */
	private static void nachholen(MinecraftServer server) {
		var beginn = System.nanoTime();
		var grenze = Math.min(SPAETER_FOLGE.size(), 8192);
		for (var i = 0; i < grenze; i++) {
			var geladen = SPAETER_FOLGE.poll();
			if (geladen == null) {
				break;
			}
			if (SPAETER.contains(geladen)) {
				if (geladen.stufe.getServer() != server) {
					SPAETER.remove(geladen);
				} else if (bereit(geladen.stufe, geladen.ort.getMinBlockX() >> 4, geladen.ort.getMinBlockZ() >> 4)) {
					SPAETER.remove(geladen);
					WARTET.add(geladen);
					nachgeholt++;
				} else if (!geladen.stufe.getChunkSource()
						.hasChunk(geladen.ort.getMinBlockX() >> 4, geladen.ort.getMinBlockZ() >> 4)) {
					SPAETER.remove(geladen);
				} else {
					SPAETER_FOLGE.add(geladen);
				}
			}
			if ((i & 63) == 63 && System.nanoTime() - beginn > 300_000L) {
				break;
			}
		}
	}

	/**
	 * Logs at most once a minute, and only when more chunks have finished since the last report.
	 * The first report happens at once.
	 */
	private static void melde(long jetzt) {
		if (chunks > gemeldete_chunks
				&& (naechste_meldung == 0L || jetzt - naechste_meldung > 60_000_000_000L)) {
			naechste_meldung = jetzt;
			gemeldete_chunks = chunks;
			LogUtils.getLogger().info(
					"B7_REGALE Sichtstand: {} Chunks geprueft, {} Regale, {} angepasst, "
							+ "zusammen {} ms (laengster Takt {} ms), wartend {}, spaeter {}, nachgeholt {}",
					chunks, regale, geaendert, String.format(Locale.ROOT, "%.1f", nanos / 1.0E6),
					String.format(Locale.ROOT, "%.2f", laengster / 1.0E6), WARTET.size(), SPAETER.size(), nachgeholt);
		}
	}

	/**
	 * Scans blocks in index order section*4096 + y*256 + z*16 + x and skips everything below ab.
	 * Example: ab = 5000 skips section 0 (indices 0–4095) entirely and starts section 1 at local
	 * index 904, which is y = 3, z = 8, x = 8.
	 */
	private static void chunk(ServerLevel stufe, LevelChunk chunk, int ab) {
		chunks++;
		var bereiche = chunk.getSections();
		var west = chunk.getPos().getMinBlockX();
		var sued = chunk.getPos().getMinBlockZ();
		final var stelle = new BlockPos.MutableBlockPos();
		for (var index = 0; index < bereiche.length; index++) {
			var bereich = bereiche[index];
			if ((index + 1) * 4096 <= ab || bereich == null || bereich.hasOnlyAir() || !bereich.maybeHas(HAT_LEER)) {
				continue;
			}
			var grund = chunk.getSectionYFromSectionIndex(index) << 4;
			for (var y = 0; y < 16; y++) {
				for (var z = 0; z < 16; z++) {
					for (var x = 0; x < 16; x++) {
						var stand = index * 4096 + y * 256 + z * 16 + x;
						if (stand < ab) {
							continue;
						}
						var zustand = bereich.getBlockState(x, y, z);
						if (leer(zustand.getBlock()) == null) {
							continue;
						}
						regale++;
						gleiche(stufe, stelle.set(west + x, grund + y, sued + z).immutable(), zustand);
						// Zeitgrenze ueberschritten: Rest des Chunks ab dem naechsten Block erneut einreihen
						if ((regale & 15L) == 0L && System.nanoTime() - takt_start > HART_NANOS) {
							WARTET.add(new Geladen(stufe, chunk.getPos(), stand + 1));
							chunks--;
							return;
						}
					}
				}
			}
		}
		// A fully scanned chunk no longer needs its deferred entry; the deque copy is discarded
		// when nachholen reaches it.
		if (!SPAETER.isEmpty()) {
			SPAETER.remove(new Geladen(stufe, chunk.getPos(), 0));
		}
	}

	/**
	 * Updates one position after a loot reset. If its neighbourhood is not loaded, the whole chunk
	 * is deferred instead. Errors are logged once and swallowed.
	 */
	public static void nachReset(ServerLevel stufe, BlockPos stelle) {
		try {
			if (!bereit(stufe, stelle.getX() >> 4, stelle.getZ() >> 4)) {
				spaeter(new Geladen(stufe, new ChunkPos(stelle.getX() >> 4, stelle.getZ() >> 4), 0));
				return;
			}
			var zustand = geladen(stufe, stelle);
			if (zustand != null && leer(zustand.getBlock()) != null) {
				gleiche(stufe, stelle.immutable(), zustand);
			}
		} catch (LinkageError | RuntimeException ausnahme) {
			if (!gemeldet) {
				gemeldet = true;
				LogUtils.getLogger().warn("B7_REGALE Sichtstand nach Reset ausgesetzt", ausnahme);
			}
		}
	}

	/**
	 * True while a record not placed by a player, with compartments, still has a next loot
	 * generation ahead. Any runtime error answers false.
	 */
	public static boolean syncSperre(ServerLevel stufe, BlockPos stelle) {
		try {
			var eintrag = FurnitureSavedData.get(stufe).find(stelle);
			return eintrag != null && !eintrag.playerPlaced && !eintrag.compartments.isEmpty()
					&& naechsteGeneration(eintrag) > 0L;
		} catch (RuntimeException moeglich) {
			return false;
		}
	}

	/**
	 * Returns the generation the visual state should reflect, or 0 when the record is to be left
	 * alone. A record with no generated compartment gives 1. Otherwise it gives generation + 1 (at
	 * least 1), but only when all compartments are empty and a reset is pending; for example,
	 * stored generation 3 gives 4.
	 */
	private static long naechsteGeneration(FurnitureSavedData.Entry eintrag) {
		var 	erzeugt = false;
		for (var fach : eintrag.compartments) {
			erzeugt |= fach.generated();
		}
		if (!erzeugt) {
			return 1L;
		}
		var leere = eintrag.lootRespawn();
		return eintrag.allEmpty() && LootReset.isPending(leere) ? Math.max(1L, leere.generation() + 1L) : 0L;
	}

	/**
	 * Multi-block variant: computes the value at the anchor and writes it to each cell of the
	 * machine. A non-anchor cell in the same chunk does nothing and leaves the work to the
	 * anchor's visit. A cell in another chunk needs the anchor's chunk loaded.
	 */
	private static void maschine(ServerLevel stufe, BlockPos stelle, BlockState zustand, IntegerProperty eigenschaft) {
		var anker = MachineLoot.anchor(stufe, stelle);
		if (!anker.equals(stelle)) {
			if (anker.getX() >> 4 == stelle.getX() >> 4 && anker.getZ() >> 4 == stelle.getZ() >> 4) {
				return;
			}
			if (geladen(stufe, anker) == null) {
				return;
			}
		}
		var ankerzustand = anker.equals(stelle) ? zustand : geladen(stufe, anker);
		if (ankerzustand == null || ankerzustand.getBlock() != zustand.getBlock()) {
			return;
		}
		var daten = MachineLoot.info(ankerzustand);
		// A leerBits of 0 or less means there are no empty bits to show.
		if (daten == null || daten.leerBits() <= 0) {
			return;
		}
		var profil = ProfileRegistry.forState(stufe, ankerzustand);
		if (profil == null || profil.compartments().isEmpty()) {
			return;
		}
		var generation = 1L;
		var eintrag = FurnitureSavedData.get(stufe).find(anker);
		if (eintrag != null) {
			if (eintrag.playerPlaced || !eintrag.matches(profil)) {
				return;
			}
			if ((generation = naechsteGeneration(eintrag)) <= 0L) {
				return;
			}
		}
		// The plan is keyed on the anchor, so every cell shares one outcome.
		var plan = FurnitureLootPlan.create(stufe.getSeed(),
				stufe.dimension().identifier().toString(), anker, profil, generation, 0);
		var zellen = MachineLoot.cells(stufe, anker);
		var soll = new int[zellen.size()];
		var faecher = Math.min(daten.faecher().size(), profil.compartments().size());
		// A compartment adds its bit when it is unpopulated or planned empty. Only compartments
		// present in both the machine data and the profile count.
		for (var fach = 0; fach < faecher; fach++) {
			if (plan.populated().contains(fach) && !leerGeplant(
					FurnitureLootPlan.contentSeed(plan, fach),
					profil.compartments().get(fach).lootProfile())) {
				continue;
			}
			var block = daten.faecher().get(fach);
			for (var zelle : block.cells()) {
				if (zelle < 0 || zelle >= soll.length) {
					continue;
				}
				soll[zelle] |= block.bit(daten.leerBits());
			}
		}
		// Each cell is written only if it is still the same block, differs from the wanted value,
		// and the property allows that value. Flags 2 | 16 send the change to clients without
		// neighbour shape updates.
		for (var stand = 0; stand < soll.length; stand++) {
			var ziel = zellen.get(stand);
			var stand0 = ziel.equals(stelle) ? zustand : geladen(stufe, ziel);
			if (stand0 == null || stand0.getBlock() != ankerzustand.getBlock()
					|| stand0.getValue(eigenschaft) == soll[stand]
					|| !eigenschaft.getPossibleValues().contains(soll[stand])) {
				continue;
			}
			stufe.setBlock(ziel, stand0.setValue(eigenschaft, soll[stand]), 2 | 16);
			geaendert++;
		}
	}

	/**
	 * Reads a state only from an already loaded chunk, never forcing a load; otherwise it returns
	 * null.
	 */
	private static BlockState geladen(ServerLevel stufe, BlockPos stelle) {
		var chunk = stufe.getChunkSource().getChunkNow(stelle.getX() >> 4, stelle.getZ() >> 4);
		return chunk == null ? null : chunk.getBlockState(stelle);
	}

	// Chunk samt allen acht Nachbarn geladen?
	private static boolean bereit(ServerLevel stufe, int x, int z) {
		// Requires the chunk and all eight neighbours to be loaded, so reads across the chunk edge
		// find loaded chunks.
		var quelle = stufe.getChunkSource();
		for (var ax = -1; ax <= 1; ax++) {
			for (var az = -1; az <= 1; az++) {
				if (quelle.getChunkNow(x + ax, z + az) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Single-block variant. It skips VANISH-tagged states and hands machines to maschine. It needs
	 * a profile, at least one compartment, a property maximum of at least 1, and the position
	 * being its own integration anchor. Player-placed, mismatched or exhausted records are left
	 * alone.
	 */
	private static void gleiche(ServerLevel stufe, BlockPos stelle, BlockState zustand) {
		var block = zustand.getBlock();
		var eigenschaft = leer(block);
		if (eigenschaft == null || zustand.is(FillSync.VANISH)) {
			return;
		}
		if (MachineLoot.machine(block)) {
			maschine(stufe, stelle, zustand, eigenschaft);
			return;
		}
		var profil = ProfileRegistry.forState(stufe, zustand);
		if (profil == null) {
			return;
		}
		var zahl = profil.compartments().size();
		var bits = 0;
		for (var wert : eigenschaft.getPossibleValues()) {
			bits = Math.max(bits, wert);
		}
		if (zahl < 1 || bits < 1 || !IntegrationRegistry.anchor(stufe, stelle).equals(stelle)) {
			return;
		}
		var 	generation = 1L;
		var eintrag = FurnitureSavedData.get(stufe).find(stelle);
		if (eintrag != null) {
			if (eintrag.playerPlaced || !eintrag.matches(profil)) {
				return;
			}
			if ((generation = naechsteGeneration(eintrag)) <= 0L) {
				return;
			}
		}
		var plan = FurnitureLootPlan.create(stufe.getSeed(), stufe.dimension().identifier().toString(),
				stelle, profil, generation, 0);
		// With one compartment and a property maximum of 2, value 2 means empty and 0 means full.
		// Otherwise bit n marks compartment n (up to 31) as unpopulated or planned empty, and
		// masking by the maximum follows. Example: three compartments with 1 and 2 empty give 6,
		// which a maximum of 3 cuts to 2.
		var soll = 0;
		if (zahl == 1 && bits == 2) {
			if (leerGeplant(FurnitureLootPlan.contentSeed(plan, 0), profil.compartments().get(0).lootProfile())) {
				soll = 2;
			}
		} else {
			for (var fach = 0; fach < zahl && fach < 31; fach++) {
				if (!plan.populated().contains(fach)
						|| leerGeplant(FurnitureLootPlan.contentSeed(plan, fach),
								profil.compartments().get(fach).lootProfile())) {
					soll |= 1 << fach;
				}
			}
			soll &= bits;
		}
		// Unchanged values are not rewritten, so repeated scans cause no block updates.
		if (zustand.getValue(eigenschaft) == soll) {
			return;
		}
		stufe.setBlock(stelle, zustand.setValue(eigenschaft, soll), 2 | 16);
		geaendert++;
	}
}
