/*
 * Tracks, on the client, which furniture anchors want combined assembly rendering and which block
 * positions should currently draw as members of those assemblies. request and release edit the
 * requested map from anchor to profile and compartments. tick rebuilds the immutable desired map
 * from those requests, drops requests whose chunk, profile or assembly no longer holds, and
 * reports removed hosts and every changed position. retryUnpublished re-requests the positions of
 * valid assemblies until published reports true, throttled through retryAt. clear resets all
 * static state.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureAssembly;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.ProfileRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Client-side tracking of assemblies requested for combined rendering, per anchor and compartment. */
final class AssemblyRenderState {
    /**
     * Token passed to MeshHandoff.absent for every position published checks.
     */
    static final int TOKEN = -2;
    /**
     * part is null for the host at the anchor and is set for each partner that has a static model.
     */
    record Member(FurnitureAssembly.Match assembly, BlockState state, FurnitureProfile.AssemblyPart part) {}
    private record Request(String profile, java.util.Set<Integer> compartments) {}
    /**
     * Keyed by the anchor's asLong value; each anchor holds a single profile and its set of
     * compartments.
     */
    private static final Map<Long, Request> requested = new ConcurrentHashMap<>();
    private static final Map<Long, Long> retryAt = new ConcurrentHashMap<>();
    private static final long RETRY_NANOS = 250_000_000;
    /**
     * tick replaces the whole map with an immutable copy, so readers see either the old map or the
     * new one, never a half-built one.
     */
    private static volatile Map<Long, Member> desired = Map.of();
    private AssemblyRenderState() { }
    static void request(BlockPos anchor, String profile, int compartment) {
        requested.compute(anchor.asLong(), (position, request) -> {
            java.util.Set<Integer> compartments = new java.util.HashSet<>();
            // Compartments carry over only for the same profile: an anchor holding profile a with
            // {0} becomes a with {0,1} after request(a,1), but b with {1} after request(b,1).
            if (request != null && request.profile.equals(profile)) compartments.addAll(request.compartments);
            compartments.add(compartment);
            return new Request(profile, java.util.Set.copyOf(compartments));
        });
        // Each request pushes the next retry a full 250 ms ahead.
        retryAt.put(anchor.asLong(), System.nanoTime() + RETRY_NANOS);
    }
    static void release(BlockPos anchor, String profile, int compartment) {
        requested.computeIfPresent(anchor.asLong(), (position, request) -> {
            if (!request.profile.equals(profile)) return request;
            java.util.Set<Integer> compartments = new java.util.HashSet<>(request.compartments);
            compartments.remove(compartment);
            // Removing the last compartment returns null, which deletes the entry.
            return compartments.isEmpty() ? null : new Request(profile, java.util.Set.copyOf(compartments));
        });
        // A retry time is kept only while its anchor is still requested.
        if (!requested.containsKey(anchor.asLong())) retryAt.remove(anchor.asLong());
    }
    static void release(BlockPos anchor, String profile) {
        requested.computeIfPresent(anchor.asLong(), (position, request) -> request.profile.equals(profile) ? null : request);
        if (!requested.containsKey(anchor.asLong())) retryAt.remove(anchor.asLong());
    }
    static void release(BlockPos anchor) { requested.remove(anchor.asLong()); retryAt.remove(anchor.asLong()); }
    static int requestedAnchors() { return requested.size(); }
    static boolean requested(BlockPos anchor, String profile) {
        Request request = requested.get(anchor.asLong());
        return request != null && request.profile.equals(profile);
    }
    static boolean hasWork() { return !requested.isEmpty() || !desired.isEmpty(); }
    static Member member(long position) { return desired.get(position); }
    static java.util.Set<Long> positions() { return desired.keySet(); }
    static boolean wants(long position) { return desired.containsKey(position); }
    static boolean ready(BlockPos anchor, FurnitureProfile profile) {
        Member member = desired.get(anchor.asLong());
        // Ready only when the desired host at this anchor has the same profile id and its meshes
        // are published.
        return member != null && member.assembly.profile().id().equals(profile.id()) && published(member.assembly);
    }
    static boolean published(FurnitureAssembly.Match match) {
        // Checks the anchor and each partner with a non-blank static model, which are the same
        // positions tick turns into members.
        if (!MeshHandoff.absent(match.anchor().asLong(), TOKEN)) return false;
        for (FurnitureAssembly.Located partner : match.partners()) {
            if (!partner.part().staticModel().isBlank()
                    && !MeshHandoff.absent(partner.position().asLong(), TOKEN)) return false;
        }
        return true;
    }
    /** Rebuilds the desired render members from the requested anchors and reports removed and changed positions. */
    static void tick(Level level, java.util.function.Predicate<String> present, Consumer<BlockPos> changed,
                     java.util.function.BiConsumer<BlockPos, String> removed) {
        Map<Long, Member> current = desired;
        HashMap<Long, Member> next = new HashMap<>();
        java.util.HashSet<BlockPos> resolvedHosts = new java.util.HashSet<>();
        for (var request : requested.entrySet()) {
            long anchorPosition = request.getKey();
            Request profileRequest = request.getValue();
            BlockPos anchor = BlockPos.of(anchorPosition);
            // The two-argument remove drops the request only if it is still the one read, so a
            // newer request made meanwhile survives.
            if (!level.hasChunkAt(anchor)) {
                requested.remove(anchorPosition, profileRequest);
                retryAt.remove(anchorPosition); continue;
            }
            FurnitureProfile profile = ProfileRegistry.clientGet(profileRequest.profile);
            if (profile == null || !present.test(profileRequest.profile)) {
                    requested.remove(anchorPosition, profileRequest); retryAt.remove(anchorPosition); continue;
            }
            var availability = FurnitureAssembly.availability(level, anchor, profile);
            // While partners are missing, an earlier host with the same profile is carried over
            // with all its members, so the existing combined rendering stays in place.
            if (availability == FurnitureAssembly.Availability.WAITING_FOR_PARTNERS) {
                Member existing = current.get(anchorPosition);
                if (existing != null && existing.part == null
                        && existing.assembly.profile().id().equals(profileRequest.profile)) {
                    // Marking the host as resolved stops another request for the same group from
                    // adding it again in this tick.
                    resolvedHosts.add(existing.assembly.anchor());
                    current.forEach((position, member) -> {
                        if (member.assembly.equals(existing.assembly)) next.put(position, member);
                    });
                }
                continue;
            }
            var wholeGroup = availability == FurnitureAssembly.Availability.VALID
                    ? FurnitureAssembly.resolve(level, anchor) : java.util.Optional.<FurnitureAssembly.Match>empty();
            // The request is dropped if the group is not valid, does not resolve, or resolves to
            // another profile.
            if (wholeGroup.isEmpty() || !wholeGroup.get().profile().id().equals(profileRequest.profile)) {
                requested.remove(anchorPosition, profileRequest); retryAt.remove(anchorPosition); continue;
            }
            FurnitureAssembly.Match match = wholeGroup.get();
            // add returns false for a host that was already handled, so anchors sharing one
            // assembly add its members only once.
            if (resolvedHosts.add(match.anchor())) {
                next.put(match.anchor().asLong(), new Member(match, level.getBlockState(match.anchor()), null));
                for (FurnitureAssembly.Located partner : match.partners()) {
                    if (!partner.part().staticModel().isBlank()) next.put(partner.position().asLong(),
                            new Member(match, level.getBlockState(partner.position()), partner.part()));
                }
            }
        }
        // desired is replaced before the callbacks run, so they see the new map.
        desired = Map.copyOf(next);
        current.forEach((position, member) -> {
            Member replacement = next.get(position);
            // Only host members are reported as removed; a host whose position now maps to a
            // different assembly counts as removed as well.
            if (member.part == null && (replacement == null || !member.assembly.equals(replacement.assembly))) {
                removed.accept(BlockPos.of(position), member.assembly.profile().id());
            }
        });
        // Compares old and new members over the union of keys using record equality, so a position
        // counts as changed when it appears, disappears or its Member differs.
        java.util.HashSet<Long> changes = new java.util.HashSet<>(current.keySet());
        changes.addAll(next.keySet());
        for (long position : changes) {
            if (!java.util.Objects.equals(current.get(position), next.get(position))) changed.accept(BlockPos.of(position));
        }
    }
    /** Re-requests the positions of valid but unpublished assemblies, at most once per retry interval. */
    static void retryUnpublished(Level level, long now, Consumer<BlockPos> request) {
        // Drops the retry times of anchors that are no longer requested.
        retryAt.keySet().removeIf(position -> !requested.containsKey(position));
        requested.forEach((position, intent) -> {
            Member member = desired.get(position);
            FurnitureProfile profile = ProfileRegistry.clientGet(intent.profile);
            // Only anchors with a desired member, a known profile and a VALID assembly take part.
            if (member == null || profile == null || FurnitureAssembly.availability(
                    level, BlockPos.of(position), profile) != FurnitureAssembly.Availability.VALID) return;
            // Once published, the timer is removed. Otherwise a missing entry reads as 0 and fires
            // at once, and later attempts wait: a retry at 1.0 s sets the next one for 1.25 s.
            if (published(member.assembly)) retryAt.remove(position);
            else if (now >= retryAt.getOrDefault(position, 0L)) {
                retryAt.put(position, now + RETRY_NANOS);
                // Every position of the assembly is re-requested, not only the anchor.
                member.assembly.positions().forEach(request);
            }
        });
    }
    static void clear() { requested.clear(); retryAt.clear(); desired = Map.of(); }
}
