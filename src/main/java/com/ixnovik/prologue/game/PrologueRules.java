package com.ixnovik.prologue.game;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The pure decision rules of the prologue, free of any world, block or entity access.
 */
public final class PrologueRules {
	/** persisted tri-state: not decided yet */
	public static final int UNDECIDED = 0;
	/**
	 * These values are persisted, so renumbering them changes the meaning of saved worlds.
	 */
	public static final int ELIGIBLE = 1;
	public static final int NOT_ELIGIBLE = 2;

	public static final int SCAN_HINT_TICKS = 200;
	public static final int STEP_GAP_TICKS = 30;
	public static final int DOOR_HINT_TICKS = 20;
	public static final double STRIKE_REACH = 2.5;

	private PrologueRules() {}

	/** A freshly created world becomes eligible unless already decided. */
	public static int onWorldCreated(int state) {
		// Whichever of onWorldCreated and decideAtStart runs first on an undecided world fixes the
		// state. Neither of them touches a state that is already decided.
		return state == UNDECIDED ? ELIGIBLE : state;
	}

	/** A world still undecided at start is not eligible. */
	public static int decideAtStart(int state) {
		return state == UNDECIDED ? NOT_ELIGIBLE : state;
	}

	public static boolean refusesTownSpawn(boolean serverLevel, boolean loadedFromDisk, boolean mob,
			boolean inTown, boolean scripted) {
		return serverLevel && !loadedFromDisk && mob && inTown && !scripted;
	}

	/** Only house doors in the town lock, and never for a player in creative. */
	public static boolean locksDoor(boolean inTown, boolean houseDoor, boolean creative,
			boolean door) {
		return inTown && houseDoor && !creative && door;
	}

	/** The radio call is due inside the radio zone while the tick is unset or at least 230. */
	public static boolean radioCallDue(boolean inRadioZone, int tick) {
		// A negative tick stands for unset.
		return inRadioZone && (tick < 0 || tick >= 230);
	}

	/** Hint throttle: the next hint is allowed DOOR_HINT_TICKS after the last one; a clock
	 *  that went backwards (`now < last`) allows it too. */
	public static boolean doorHintDue(long serverTime, long lastHintTime) {
		// With the last hint at 100, tick 119 is refused, 120 is allowed, and 50 is allowed.
		return serverTime - lastHintTime >= DOOR_HINT_TICKS || serverTime < lastHintTime;
	}

	/** Two cadences only: farther than 12 blocks is fast, closer is slow. */
	public static double chaseSpeed(double distance) {
		// A distance of exactly 12 counts as close.
		return distance > 12.0 ? 0.6 : 0.15;
	}

	/** The outage ends after the minimum time, once the client is ready or the auto-end tick is reached. */
	public static boolean blackoutOver(int tick, int minTick, int autoEndTick, boolean clientReady) {
		// A ready client before minTick does not end the outage.
		return tick >= minTick && (clientReady || tick >= autoEndTick);
	}

	public static boolean hostAllows(boolean dedicatedServer, boolean singleplayer, boolean published) {
		return !dedicatedServer && singleplayer && !published;
	}

	/** Final gate of the start. */
	public static boolean shouldStart(int worldDecision, boolean allowedByHost, boolean known,
			boolean newbie, boolean unprepared, boolean enabled) {
		return worldDecision == ELIGIBLE && allowedByHost && !known && newbie && unprepared && enabled;
	}

	public static boolean choiceMatches(PrologueData.Phase phase, String playerChoice, String pick) {
		// A null or empty choice never matches, even against an empty pick.
		return phase == PrologueData.Phase.CHOICE_PENDING && playerChoice != null
				&& !playerChoice.isEmpty() && playerChoice.equals(pick);
	}

	/** After the first login an eligible world is no longer eligible. */
	public static int afterFirstLogin(int state) {
		return state == ELIGIBLE ? NOT_ELIGIBLE : state;
	}

	public static boolean mayResume(boolean allowedByHost) {
		return allowedByHost;
	}

	/** What the prologue skip has to do in a given phase. */
	public enum Skip { FINISH, STAND_UP, MARK_SKIPPED, NOTHING, RETRY_RETURN }

	public static Skip skipAction(PrologueData.Phase phase) {
		// RETURN_PENDING and WAKE are tested before inScene(), so they win over FINISH.
		if (phase == PrologueData.Phase.RETURN_PENDING) return Skip.RETRY_RETURN;
		if (phase == PrologueData.Phase.WAKE) return Skip.STAND_UP;
		if (phase.inScene()) return Skip.FINISH;
		return phase == PrologueData.Phase.NONE || phase == PrologueData.Phase.CHOICE_PENDING
				? Skip.MARK_SKIPPED : Skip.NOTHING;
	}

	/** Only a successful return advances to DONE; otherwise the return stays pending. */
	public static PrologueData.Phase afterReturn(boolean forceCommandSucceeded) {
		return forceCommandSucceeded ? PrologueData.Phase.DONE : PrologueData.Phase.RETURN_PENDING;
	}

	/** Inside a scene every mode except adventure and creative is forced to adventure. */
	public static boolean forcesAdventure(PrologueData.Phase phase, String current) {
		// Inside a scene, a null current mode is also forced to adventure.
		return phase.inScene() && !"adventure".equals(current) && !"creative".equals(current);
	}

	/** Creative is kept at the finish; otherwise the saved mode is restored. */
	public static String modeAtFinish(String saved, String current) {
		return "creative".equals(current) ? current : modeAfter(saved);
	}

	/** A blow lands when both conditions hold and the target is within STRIKE_REACH (squared distance). */
	public static boolean blowLands(boolean striking, boolean alive, double distanceSqr) {
		return striking && alive && distanceSqr <= STRIKE_REACH * STRIKE_REACH;
	}

	/** A request for adventure keeps the current mode. */
	public static String requestedMode(String current, String requested) {
		return "adventure".equals(requested) ? current : requested;
	}

	/** A missing saved mode falls back to survival. */
	public static String modeAfter(String saved) {
		return saved != null && !saved.isEmpty() ? saved : "survival";
	}

	/** Inside a scene the backed-up inventory is restored. */
	public static boolean restoresInventory(PrologueData.Phase phase) {
		return phase.inScene();
	}

	/** Inventory at the finish: inside a scene the backup is restored slot by slot (slots
	 *  missing from the backup get the remnant); otherwise the current inventory is copied. */
	public static <T> List<T> inventoryAfterFinish(PrologueData.Phase phase, List<T> current,
			List<T> backup, T remnant, UnaryOperator<T> copy) {
		// The result always has the size of current. Extra backup entries are dropped. Every
		// missing slot receives the same remnant instance, uncopied. For example, 4 slots with a
		// backup of 2 give [b0', b1', remnant, remnant].
		List<T> out = new ArrayList<>(current.size());
		if (restoresInventory(phase)) {
			for (int i = 0; i < current.size(); i++) {
				out.add(i < backup.size() ? copy.apply(backup.get(i)) : remnant);
			}
		} else {
			for (T stack : current) {
				out.add(copy.apply(stack));
			}
		}
		return out;
	}
}
