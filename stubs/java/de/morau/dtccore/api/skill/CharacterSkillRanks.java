// Stand-in for the b7_core mod's CharacterSkillRanks, written from the project's calls.
package de.morau.dtccore.api.skill;

import java.util.Locale;
import java.util.Map;

/** The skill roles of a character and a read of one character's ranks in them. */
public final class CharacterSkillRanks {
    private CharacterSkillRanks() {
    }

    /**
     * The 62 roles the project's callers require. The project names the first 23; the others are numbered
     * placeholders. Every role runs from rank 0 to rank 5, the widest range a caller reads.
     */
    public enum Role {
        FIELD_FORESIGHT, LOCK_HANDLING, SEARCH_METHOD, VEHICLE_SERVICE, PRACTICAL_INSIGHT, MEAL_PREPARATION,
        LIGHT_GEAR_CARE, MEDIUM_GEAR_CARE, HEAVY_GEAR_CARE, BARE_HANDS, BLAST_HANDLING, CLOSE_FORCE, COMPACT_FIRE,
        CUTTING_WORK, DRAW_CONTROL, FIRM_SWING, HEAVY_IMPACT, LONG_REACH, MEASURED_SHOT, REMOTE_SUPPORT,
        SHOCK_HANDLING, SUSTAINED_FIRE, TOOL_DRIVE,
        ROLE_24, ROLE_25, ROLE_26, ROLE_27, ROLE_28, ROLE_29, ROLE_30, ROLE_31, ROLE_32, ROLE_33, ROLE_34, ROLE_35,
        ROLE_36, ROLE_37, ROLE_38, ROLE_39, ROLE_40, ROLE_41, ROLE_42, ROLE_43, ROLE_44, ROLE_45, ROLE_46, ROLE_47,
        ROLE_48, ROLE_49, ROLE_50, ROLE_51, ROLE_52, ROLE_53, ROLE_54, ROLE_55, ROLE_56, ROLE_57, ROLE_58, ROLE_59,
        ROLE_60, ROLE_61, ROLE_62;

        public String id() {
            return "b7_skills:" + name().toLowerCase(Locale.ROOT);
        }

        public int baselineRank() {
            return 0;
        }

        public int maxRank() {
            return 5;
        }
    }

    /** One character's ranks in every role, as of the owner's revision (which grows with each change). */
    public record Snapshot(String catalogId, int catalogVersion, long ownerRevision, Map<Role, Integer> ranks) {
        public int rank(Role role) {
            return ranks.get(role);
        }
    }
}
