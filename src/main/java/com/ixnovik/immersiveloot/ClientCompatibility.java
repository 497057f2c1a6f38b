/*
 * Tracks, per player, which furniture profiles the connected client can draw exactly as the server
 * defines them. Each profile's fingerprint is a hash of the canonical JSON built by canonical and
 * compartment, cached by instance. request builds a sorted, capped manifest of server-supported
 * profiles, stores it as that player's Offer with the current revision and connection, and sends
 * it. accept intersects the client's answer with the stored offer to form an Agreement, and
 * supports checks that agreement against the live revision and connection. invalidate bumps the
 * shared revision and drops everything, so every player must go through a fresh offer.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Per-player agreement on furniture profiles. The server offers each supported profile with its
 * fingerprint under a revision ({@link ProfileRevisionPayload}); the client answers with the
 * profiles whose own fingerprint matches ({@link ClientCompatibilityPayload}). A player is served
 * a profile only while the answer belongs to the current revision and the player's current
 * connection.
 */
public final class ClientCompatibility {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The payload codecs refuse larger manifests, so the offer stops there. */
    static final int MAX_PROFILES = 4096;
    /**
     * Keyed by instance: profiles are immutable and swapped as whole snapshots, and a record with
     * array fields has no value equality anyway. Cleared on every publish, so it only ever holds
     * the profiles of the current snapshots.
     */
    private static final Map<FurnitureProfile, String> FINGERPRINTS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** Starts at 0; the client treats any revision below 0 as "none received". */
    private static final AtomicLong REVISION = new AtomicLong();
    /**
     * Keyed by player UUID; an entry is replaced by that player's next request or answer and
     * dropped by invalidate or clear.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Agreement> AGREED = new ConcurrentHashMap<>();

    private ClientCompatibility() {
    }

    /**
     * The 64-character SHA-256 of the profile's canonical JSON (see {@link ProfileDigests}).
     * Client and server parse profiles the same way, so equal profiles give equal fingerprints on
     * both sides. It covers everything the client draws or lays out; the loot profile names a
     * server-side table and is left out, so a datapack that only changes loot keeps agreement.
     */
    public static String fingerprint(FurnitureProfile profile) {
        // An identity lookup, so an equal but distinct profile instance misses and gets its own
        // entry.
        String cached = FINGERPRINTS.get(profile);
        if (cached != null) {
            return cached;
        }
        // Computed outside any lock, so concurrent misses for one profile each compute the value
        // and the last put wins.
        String computed = ProfileDigests.json(canonical(profile));
        FINGERPRINTS.put(profile, computed);
        return computed;
    }

    /** Called whenever a side publishes a new profile snapshot. */
    public static void clearFingerprintCache() {
        FINGERPRINTS.clear();
    }

    /**
     * Starts a new revision: every agreement and offer is dropped, so no player is served a
     * profile until a fresh answer arrives.
     */
    static void invalidate() {
        // Incremented before the maps are cleared, so an answer carrying the old revision fails
        // the revision check in accept even if it arrives between the two clears.
        long revision = REVISION.incrementAndGet();
        OFFERS.clear();
        AGREED.clear();
        LOGGER.debug("DTC Immersive Loot profile revision {}", revision);
    }

    static long revision() {
        return REVISION.get();
    }

    /**
     * Offers the player the server-supported profiles of the current revision. The offer is kept,
     * and an answer is later checked against exactly what was offered.
     */
    static void request(ServerPlayer player) {
        // The revision is read before the manifest is built; if invalidate runs in between, the
        // stored offer carries the old revision and accept discards its answer, so the player is
        // unserved until the next request.
        long revision = REVISION.get();
        Map<String, String> manifest = manifest();
        // The connection object is stored so that accept can reject an answer that arrives after
        // the player reconnected under the same UUID.
        OFFERS.put(player.getUUID(), new Offer(revision, player.connection, manifest));
        // Withdraws support until this revision is answered.
        AGREED.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new ProfileRevisionPayload(revision, manifest));
    }

    /**
     * Takes the client's answer. An answer for an older revision, or from a player who was not
     * offered anything on this connection, is ignored. Only profiles whose fingerprint equals the
     * offered one are agreed, so a client cannot claim more than it was offered. Once agreed, the
     * open state of furniture nearby is sent, since the client now draws it.
     */
    static void accept(ServerPlayer player, ClientCompatibilityPayload payload) {
        Offer offer = OFFERS.get(player.getUUID());
        // Four conditions must hold: an offer exists, it is still the current revision, the answer
        // names that same revision, and it arrives on the connection the offer was made on. For
        // example, an offer made at revision 4 and answered after invalidate moved the counter to
        // 5 is dropped.
        if (offer == null || offer.revision() != REVISION.get() || payload.revision() != offer.revision()
                || offer.connection() != player.connection) {
            return;
        }
        Map<String, String> agreed = new HashMap<>();
        payload.profiles().forEach((profile, fingerprint) -> {
            // A profile the offer did not contain gets null from get and never matches; for
            // example, answering {a: x, b: y} to the offer {a: x, b: z} agrees only to a.
            if (fingerprint.equals(offer.profiles().get(profile))) agreed.put(profile, fingerprint);
        });
        // Stored even when empty, so a client that matches nothing still has an answer recorded
        // for this revision, and supports returns false for every profile.
        AGREED.put(player.getUUID(), new Agreement(offer.revision(), player.connection, Map.copyOf(agreed)));
        if (!agreed.isEmpty()) {
            FurnitureService.syncOpenTo(player);
        }
    }

    /** Whether this player's client agreed to the profile in the current revision. */
    public static boolean supports(ServerPlayer player, String profileId) {
        Agreement agreement = AGREED.get(player.getUUID());
        // The connection is compared by identity, so an answer from an earlier login never
        // carries over to a new one.
        return agreement != null && agreement.revision() == REVISION.get()
                && agreement.connection() == player.connection
                && agreement.profiles().containsKey(profileId);
    }

    /** Forgets every offer and agreement; the revision counter keeps counting. */
    static void clear() {
        OFFERS.clear();
        AGREED.clear();
    }

    /**
     * Supported server profiles by id, in id order; past MAX_PROFILES the rest is left out and
     * logged.
     */
    private static Map<String, String> manifest() {
        // The TreeMap orders by id, so the cap below always keeps the lexicographically smallest
        // ids; a later profile with a repeated id replaces the earlier one.
        TreeMap<String, FurnitureProfile> supported = new TreeMap<>();
        for (FurnitureProfile profile : ProfileRegistry.all()) {
            if (ServerCompatibility.supports(profile.id())) supported.put(profile.id(), profile);
        }
        Map<String, String> manifest = new HashMap<>();
        for (FurnitureProfile profile : supported.values()) {
            // Checked before adding, so exactly MAX_PROFILES entries are offered; with 4100
            // supported profiles, the first 4096 are sent and the warning reports 4096 of 4100.
            if (manifest.size() == MAX_PROFILES) {
                LOGGER.warn("DTC Immersive Loot offers only the first {} of {} profiles to clients",
                        MAX_PROFILES, supported.size());
                break;
            }
            manifest.put(profile.id(), fingerprint(profile));
        }
        // An immutable copy, shared by the stored offer and the sent payload.
        return Map.copyOf(manifest);
    }

    /**
     * Builds the object that is hashed. Every field the client uses to draw or lay out a profile
     * must be written here; otherwise two profiles differing only in that field would share a
     * fingerprint, and a client could agree to a profile it draws differently.
     */
    private static JsonObject canonical(FurnitureProfile profile) {
        JsonObject root = new JsonObject();
        root.addProperty("id", profile.id());
        root.addProperty("block_id", profile.blockId());
        root.addProperty("static_model", profile.staticModel());
        // Map-valued fields go through strings, which writes the entries in the map's own
        // iteration order.
        root.add("original_resources", strings(profile.originalResources()));
        JsonArray variants = new JsonArray();
        for (FurnitureProfile.Variant variant : profile.variants()) {
            JsonObject value = new JsonObject();
            value.add("properties", strings(variant.properties()));
            value.addProperty("y", variant.y());
            variants.add(value);
        }
        root.add("variants", variants);
        JsonArray compartments = new JsonArray();
        for (FurnitureProfile.Compartment compartment : profile.compartments()) {
            compartments.add(compartment(compartment));
        }
        root.add("compartments", compartments);
        root.add("recipe_hashes", strings(profile.recipeHashes()));
        JsonArray parts = new JsonArray();
        for (FurnitureProfile.AssemblyPart part : profile.assembly().parts()) {
            JsonObject value = new JsonObject();
            value.addProperty("id", part.id());
            value.addProperty("block_id", part.blockId());
            JsonArray offset = new JsonArray();
            offset.add(part.offset().getX());
            offset.add(part.offset().getY());
            offset.add(part.offset().getZ());
            value.add("offset", offset);
            value.addProperty("relative_y", part.relativeY());
            value.addProperty("static_model", part.staticModel());
            parts.add(value);
        }
        root.add("assembly", parts);
        root.addProperty("selector_required", profile.selectorRequired());
        return root;
    }

    /**
     * Writes slot positions, joints and GUI parts in their list order, so reordering any of these
     * lists changes the fingerprint.
     */
    private static JsonObject compartment(FurnitureProfile.Compartment compartment) {
        JsonObject value = new JsonObject();
        value.addProperty("id", compartment.id());
        value.addProperty("model", compartment.model());
        value.add("translation", numbers(compartment.translation()));
        value.add("pivot", numbers(compartment.pivot()));
        value.addProperty("axis", compartment.axis());
        value.add("axis_vector", numbers(compartment.axisVector()));
        value.addProperty("angle", compartment.angle());
        value.addProperty("slots", compartment.slots());
        value.addProperty("slot_columns", compartment.slotColumns());
        value.addProperty("gui_texture", compartment.guiTexture());
        value.addProperty("label", compartment.label());
        value.add("selector_bounds", numbers(compartment.selectorBounds()));
        value.addProperty("mechanism", compartment.mechanism());
        value.addProperty("sound_profile", compartment.soundProfile());
        JsonArray positions = new JsonArray();
        for (FurnitureProfile.SlotPosition position : compartment.slotPositions()) {
            JsonArray pair = new JsonArray();
            pair.add(position.x());
            pair.add(position.y());
            positions.add(pair);
        }
        value.add("slot_positions", positions);
        JsonArray joints = new JsonArray();
        for (FurnitureProfile.Joint joint : compartment.joints()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("model", joint.model());
            entry.add("translation", numbers(joint.translation()));
            entry.add("pivot", numbers(joint.pivot()));
            entry.addProperty("axis", joint.axis());
            entry.add("axis_vector", numbers(joint.axisVector()));
            entry.addProperty("angle", joint.angle());
            joints.add(entry);
        }
        value.add("joints", joints);
        value.addProperty("gui_model", compartment.guiModel());
        value.add("gui_camera", numbers(compartment.guiCamera()));
        JsonArray viewport = new JsonArray();
        // The viewport is an int array, so it is written as integers here instead of through
        // numbers, which takes doubles.
        for (int number : compartment.guiViewport()) viewport.add(number);
        value.add("gui_viewport", viewport);
        value.add("gui_focus_bounds", numbers(compartment.guiFocusBounds()));
        JsonArray guiParts = new JsonArray();
        for (FurnitureProfile.GuiPart part : compartment.guiParts()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", part.id());
            entry.addProperty("model", part.model());
            entry.add("translation", numbers(part.translation()));
            entry.addProperty("yaw", part.yaw());
            guiParts.add(entry);
        }
        value.add("gui_parts", guiParts);
        value.addProperty("presentation_group", compartment.presentationGroup());
        return value;
    }

    private static JsonArray numbers(double[] values) {
        JsonArray array = new JsonArray();
        for (double value : values) array.add(value);
        return array;
    }

    private static JsonObject strings(Map<String, String> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::addProperty);
        return object;
    }

    /** What one player was offered, on which connection. */
    private record Offer(long revision, Object connection, Map<String, String> profiles) {
    }

    /** What one player's client agreed to, on which connection. */
    private record Agreement(long revision, Object connection, Map<String, String> profiles) {
    }
}
