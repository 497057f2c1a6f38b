/*
 * Holds the pure rules behind the mailbox bonus: eligibility, the win test, tag paths, slot choice
 * and seed derivation. generationSeed hashes a fixed label, three big-endian longs and the
 * dimension id with SHA-256, and keeps the first eight digest bytes as a long. selectionSeed salts
 * that value for the loot-table fill.
 */
package com.ixnovik.immersiveloot;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

final class PracticalPublicationRules {
    static final String ROLE = "b7_skills:practical_insight";

    static final List<String> SPECIAL_BOOK_GROUPS = List.of(
            "firearms", "outdoor", "training", "workshop");

    private PracticalPublicationRules() {}

    static boolean eligible(String profile, String blockId, String lootProfile,
            int compartments, int slots) {
        return "mailbox_1".equals(profile)
                && DecorProviders.is(blockId, "doomsday_decoration:mailbox_1")
                && "mail_two".equals(lootProfile)
                && compartments == 1 && slots == 2;
    }

    /**
     * Rank does not change the odds inside its range: every rank from 2 to 5 wins on rolls 0 to
     * 24.
     */
    static boolean wins(int rank, int roll) {
        return rank >= 2 && rank <= 5 && roll >= 0 && roll < 25;
    }

    static String groupTag(String group) {
        return "loot/publications/special_books/" + group;
    }

    /**
     * For example, firstEmpty(false, true) is 1 and firstEmpty(false, false) is -1.
     */
    static int firstEmpty(boolean first, boolean second) {
        return first ? 0 : second ? 1 : -1;
    }

    static long selectionSeed(long generationSeed) {
        long salt = 0x50a72b9c413dL;
        // XORs the seed with a fixed salt. The result is 0 only when the input equals the salt,
        // and in that case 1 is returned instead.
        return (generationSeed ^ salt) == 0L ? 1L : generationSeed ^ salt;
    }

    static long generationSeed(long worldSeed, String dimensionId,
            long packedPosition, long generation) {
        // A generation of zero or less throws instead of producing a seed.
        if (generation < 1L) {
            throw new IllegalArgumentException("Generation starts at one");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("DTC_PRACTICAL_MAIL_PUBLICATION_V1"
                    .getBytes(StandardCharsets.UTF_8));
            // Writes 24 bytes: world seed, packed position and generation, in that order. The
            // dimension id follows with no length prefix.
            digest.update(ByteBuffer.allocate(24)
                    .putLong(worldSeed).putLong(packedPosition).putLong(generation).array());
            digest.update(dimensionId.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
