/*
 * Judges each client-claimed vehicle pose against a trusted server pose and either accepts it,
 * making it the new trusted pose, or refuses it and keeps the old one. A vehicle must be primed
 * before prepareBatch or check, which both throw otherwise. Key changes reported through sawKeys
 * between checks are queued and later replayed. prepareBatch caps credits to the batch's packet
 * count and runs the batch's uncovered ticks as zero-motion checks before the real claim is
 * checked. check advances forward and reverse speed bounds, tests distance, direction, turn and
 * terrain, and updates banked credit. For accepted moves it replays the physics to estimate the
 * end speed and how much of the travel was propelled or boosted, and it stores idle ticks as gaps
 * that are judged again once movement resumes.
 */
package com.ixnovik.vehicles.vehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds mutable state for one trusted pose and uses no locking, so calls on one instance must not
 * overlap.
 */
public final class VehicleMotionGuard {
    /**
     * Tolerance multiplier on a tick's allowed distance: with bound times DT equal to 0.5 m, the
     * slack is 0.5 * 0.05 + 0.003 = 0.028 m.
     */
    public static final float SPEED_MARGIN = 1.05F;
    public static final double SLACK_METRES = 0.003;
    /**
     * Caps banked credit at this many ticks of full travel, and also caps the stored gaps, the
     * owed ticks and the idle count.
     */
    public static final int CREDIT_TICKS = 4;
    /**
     * Scaled by speed over TURN_SLACK_FULL_SPEED: at a bound of 1.0 the zone is 1.5 degrees, and
     * at 2.0 or above it is the full 3.
     */
    public static final float TURN_SLACK_DEG = 3.0F;
    // Speed at which the full turn slack applies; below it the slack scales down.
    static final float TURN_SLACK_FULL_SPEED = 2.0F;
    // Ticks a key stays admitted after it was last seen.
    public static final int INPUT_GRACE_TICKS = 2;
    /**
     * Horizontal distance above which a claim counts as a move rather than an idle tick.
     */
    static final double MOVE_EPSILON = 0.0001;
    /**
     * Yaw change that still triggers the terrain probe when the vehicle has not moved.
     */
    static final float TURN_EPSILON = 1.0E-3F;
    /**
     * Per-tick speed margin, multiplied by DT and the tick count, that lets a propulsion roll
     * count as reaching the claimed distance.
     */
    static final float PROPULSION_EPSILON = 1.0E-3F;

    /**
     * Size of the ring buffer of recent accepted speeds; its peak caps how far the forward bound
     * can climb.
     */
    private static final int RECENT = 5;
    /**
     * Cap for key ages; an age above INPUT_GRACE_TICKS means the key is no longer admitted.
     */
    private static final int NOT_SEEN = 3;

    /**
     * Set by prime and never cleared; check and prepareBatch refuse to run while it is false.
     */
    private boolean primed;
    /**
     * Trusted position and yaw; only prime and an accepted check change them.
     */
    private double ax;
    private double ay;
    private double az;
    private float ayaw;
    /**
     * Forward and reverse speed ceilings, both non-negative, advanced once per check and zeroed on
     * refusal.
     */
    private float bound;
    private float reverseBound;
    /**
     * Unused travel banked against the larger of the two bounds. account applies no floor, so
     * overage becomes a debt that shrinks later envelopes.
     */
    private double credit;
    // Credit kept per direction against that direction's own bound.
    private double forwardCredit;
    private double reverseCredit;
    /**
     * Distinct consecutive key states seen since the last check, at most six.
     */
    private final ArrayDeque<Conditions> pendingKeys = new ArrayDeque<>();
    /**
     * Snapshot of pendingKeys taken at the start of each check; replay uses it to choose between
     * the two replay strategies.
     */
    private List<Conditions> replayKeys = List.of();
    /**
     * Sticky flags saying whether throttle, reverse or throttled sprint appeared in any queued key
     * state since the last check.
     */
    private boolean seenThrottle;
    private boolean seenReverse;
    private boolean seenSprint;
    /**
     * Set when a seventh distinct key state arrives; the next check then refuses with OVERSPEED.
     */
    private boolean pendingOverflow;
    /**
     * True only while prepareBatch runs its filler checks, so those checks leave the queued keys
     * and the packet budget alone.
     */
    private boolean preservePending;
    // Packet count of the current batch. -1 keeps a bare direct check()
    // unbudgeted.
    private int packetLimit = -1;
    /**
     * Banked unused turn, capped at four ticks of maximum turn; an over-turn spends it and may
     * drive it below zero.
     */
    private float turnCredit;
    /**
     * Entries are absolute speeds; refusals and idle ticks write zero.
     */
    private final float[] recent = new float[RECENT];
    private int recentIndex;
    /**
     * Checks since each key was last held or seen, capped at NOT_SEEN.
     */
    private int throttleAge = NOT_SEEN;
    private int reverseAge = NOT_SEEN;
    private int sprintAge = NOT_SEEN;
    /**
     * Signed, uncapped speed that replays start from; zeroed after more than CREDIT_TICKS idle
     * ticks.
     */
    private float movedSpeed;
    /**
     * Signed speed capped by its direction's bound, decaying while idle and reported as the idle
     * verdict's speed.
     */
    private float rollSpeed;
    private int idleTicks;
    /**
     * Idle ticks that a later move may claim to cover, at most CREDIT_TICKS; replays try up to 1 +
     * owed ticks.
     */
    private int owed;
    /**
     * Admission and conditions from the previous check, used as the starting keys for replay and
     * merged into the propulsion demand.
     */
    private Admission lastAdmitted = new Admission(false, false, false);
    private Conditions lastConditions;
    /**
     * Pre-advance snapshots of up to CREDIT_TICKS consecutive idle checks, cleared by any accepted
     * move or refusal.
     */
    private final ArrayDeque<Gap> gaps = new ArrayDeque<>();

    /**
     * Resets all history to the given pose and signed speed. A negative speed seeds only the
     * reverse bound: speed -3 gives bound 0, reverseBound 3 and fills recent with 3. A non-finite
     * speed becomes 0.
     */
    public void prime(double ax, double ay, double az, float ayaw, float speed) {
        primed = true;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.ayaw = ayaw;
        float safe = Float.isFinite(speed) ? speed : 0.0F;
        bound = Math.max(0.0F, safe);
        reverseBound = Math.max(0.0F, -safe);
        credit = 0.0;
        turnCredit = 0.0F;
        Arrays.fill(recent, Math.abs(safe));
        throttleAge = NOT_SEEN;
        reverseAge = NOT_SEEN;
        sprintAge = NOT_SEEN;
        movedSpeed = safe;
        rollSpeed = safe;
        idleTicks = 0;
        owed = 0;
        lastAdmitted = new Admission(false, false, false);
        lastConditions = null;
        gaps.clear();
        reverseCredit = 0.0;
        forwardCredit = 0.0;
        clearPendingKeys();
    }

    // Forget the previous driver's history but keep the pose; the speed left
    // behind becomes rolling speed.
    public void driverChanged() {
        credit = 0.0;
        turnCredit = 0.0F;
        throttleAge = NOT_SEEN;
        reverseAge = NOT_SEEN;
        sprintAge = NOT_SEEN;
        // The capped rolling speed, not the uncapped moved speed, becomes the start of the next
        // replay; bounds, recent speeds, idle count and owed gaps are not reset here.
        movedSpeed = rollSpeed;
        owed = 0;
        lastAdmitted = new Admission(false, false, false);
        lastConditions = null;
        gaps.clear();
        reverseCredit = 0.0;
        forwardCredit = 0.0;
        clearPendingKeys();
    }

    public boolean primed() {
        return primed;
    }

    public float bound() {
        return bound;
    }

    public float reverseBound() {
        return reverseBound;
    }

    /**
     * Only the key flags of the built Conditions matter, because the queue is read through
     * sameKeys, withKeysOf, throttle, reverse and sprint. A repeat of the last queued state is
     * ignored. Once six states are queued a further distinct state sets the overflow flag instead
     * of being stored, and sprint counts as seen only together with throttle.
     */
    public void sawKeys(boolean forward, boolean reverse, boolean brake, boolean sprint) {
        Conditions key = new Conditions(true, false, forward, reverse, brake, sprint, true, false);
        if (pendingKeys.isEmpty() || !pendingKeys.getLast().sameKeys(key)) {
            if (pendingKeys.size() == 6) {
                pendingOverflow = true;
            } else {
                pendingKeys.addLast(key);
                seenThrottle |= key.throttle();
                seenReverse |= key.reverse();
                seenSprint |= key.throttle() && key.sprint();
            }
        }
    }

    private void clearPendingKeys() {
        pendingKeys.clear();
        replayKeys = List.of();
        pendingOverflow = false;
        seenSprint = false;
        seenReverse = false;
        seenThrottle = false;
        // Also drops the packet budget, so the following check runs unbudgeted.
        packetLimit = -1;
        preservePending = false;
    }

    /**
     * Accepts 0 to 5 packets. A count of 0 leaves the next check allowed no motion and no yaw
     * change at all.
     */
    public void prepareBatch(VehicleSpec spec, Conditions conditions, int packetCount, Probes terrain) {
        if (packetCount < 0 || packetCount > 5) {
            throw new IllegalArgumentException("covered packet ticks");
        }
        if (!primed) {
            throw new IllegalStateException("vehicle guard must be primed from a trusted server pose");
        }
        packetLimit = -1;
        if (packetCount > 0) {
            // A batch of n packets can cover at most n - 1 owed ticks: with 3 packets, owed 4
            // drops to 2, and the oldest gaps are discarded to match.
            owed = Math.min(owed, packetCount - 1);
            while (gaps.size() > owed) {
                gaps.removeFirst();
            }
            // Credit beyond what the remaining owed ticks can justify is discarded.
            credit = Math.min(credit, Math.max(bound, reverseBound) * VehiclePhysics.DT * owed);
            forwardCredit = Math.min(forwardCredit, bound * VehiclePhysics.DT * owed);
            reverseCredit = Math.min(reverseCredit, reverseBound * VehiclePhysics.DT * owed);
            // Run the batch's uncovered ticks at the current pose, keeping the
            // pending keys and restoring the last input state afterwards.
            int observed = packetCount - 1 - owed;
            Conditions previousConditions = lastConditions;
            Admission previousAdmission = lastAdmitted;
            float previousMoved = movedSpeed;
            // Restoring the last conditions, admission and moved speed makes the real claim replay
            // from the state before the batch rather than from the filler ticks.
            preservePending = true;
            try {
                for (int index = 0; index < observed; index++) {
                    check(spec, conditions, ax, ay, az, ayaw, terrain);
                }
            } finally {
                preservePending = false;
                lastConditions = previousConditions;
                lastAdmitted = previousAdmission;
                movedSpeed = previousMoved;
            }
        }
        // Armed here and consumed by the next check that is not a filler.
        packetLimit = packetCount;
    }

    /**
     * Splits signed travel into its forward and reverse parts so each direction banks credit
     * against its own bound.
     */
    private void accountDirectional(double forward) {
        forwardCredit = directionCredit(forwardCredit, Math.max(0.0, forward), bound);
        reverseCredit = directionCredit(reverseCredit, Math.max(0.0, -forward), reverseBound);
    }

    /**
     * A zero or NaN bound clears the credit. With full 0.5 and slack 0.028: travel 0.6 spends
     * 0.072, floored at 0; travel 0.3 banks 0.2, capped at 2.0; travel 0.52 lies inside the slack
     * and leaves the credit unchanged.
     */
    private static double directionCredit(double heldCredit, double travel, float directionBound) {
        if (!(directionBound > 0.0F)) {
            return 0.0;
        }
        double full = directionBound * VehiclePhysics.DT;
        double slack = full * (SPEED_MARGIN - 1.0) + SLACK_METRES;
        double excess = travel - full - slack;
        if (excess > 0.0) {
            return Math.max(0.0, heldCredit - excess);
        }
        return travel < full ? Math.min(heldCredit + full - travel, full * CREDIT_TICKS) : heldCredit;
    }

    /**
     * Used when several key states were seen. It tries every tick count up to 1 + owed and every
     * epoch sequence from epochRuns, and keeps the replay whose signed distance lies closest to
     * the claim.
     */
    private Replay replayObserved(VehicleSpec spec, Conditions current, double claimed) {
        // Key epochs in the order they were seen, starting from the last
        // admitted keys and ending with the current ones.
        List<Conditions> states = new ArrayList<>();
        // Without earlier conditions the first epoch has no keys held.
        states.add(lastConditions != null
                ? current.withKeysOf(lastConditions)
                : new Conditions(current.powered(), current.tired(), false, false, false, false,
                        current.onGround(), current.inWater()));
        for (Conditions keys : replayKeys) {
            if (!states.getLast().sameKeys(keys)) {
                states.add(current.withKeysOf(keys));
            }
        }
        if (!states.getLast().sameKeys(current)) {
            states.add(current);
        }
        Replay best = null;
        for (int ticks = 1; ticks <= 1 + owed; ticks++) {
            best = epochRuns(spec, states, claimed, new int[ticks], 0, 0, best);
        }
        return best;
    }

    /**
     * Builds non-decreasing epoch sequences that start at epoch 0 and step forward by at most one
     * per tick. With three epochs and three ticks it tries 000, 001, 011 and 012.
     */
    private Replay epochRuns(VehicleSpec spec, List<Conditions> states, double claimed, int[] offsets,
            int index, int previous, Replay best) {
        if (index == offsets.length) {
            Replay run = runObserved(spec, states, offsets, claimed);
            // A replay replaces the best only when it is better by more than 1e-9, so ties keep
            // the earlier candidate, which has fewer ticks or an earlier sequence.
            return best == null || run.error() < best.error() - 1.0E-9 ? run : best;
        }
        for (int offset = previous; offset <= Math.min(previous + 1, states.size() - 1); offset++) {
            if (index != 0 || offset == 0) {
                offsets[index] = offset;
                best = epochRuns(spec, states, claimed, offsets, index + 1, offset, best);
            }
        }
        return best;
    }

    /**
     * Steps the physics speed from movedSpeed once per offset. A tick counts as paid when throttle
     * is held, the vehicle drives and the speed is non-zero, and as hard when it also sprints
     * while not tired.
     */
    private Replay runObserved(VehicleSpec spec, List<Conditions> states, int[] offsets, double claimed) {
        float value = movedSpeed;
        double forward = 0.0;
        double travel = 0.0;
        double propelled = 0.0;
        double hard = 0.0;
        int paidTicks = 0;
        int hardTicks = 0;
        for (int offset : offsets) {
            Conditions state = states.get(offset);
            value = VehiclePhysics.speed(spec, value, state.input(), state.physics());
            double distance = value * VehiclePhysics.DT;
            forward += distance;
            travel += Math.abs(distance);
            if (state.throttle() && state.drives() && value != 0.0F) {
                paidTicks++;
                propelled += Math.abs(distance);
                if (state.sprint() && !state.tired()) {
                    hardTicks++;
                    hard += Math.abs(distance);
                }
            }
        }
        return new Replay(
                offsets.length, Math.abs(forward - claimed), value, paidTicks, hardTicks, travel, propelled, hard);
    }

    /**
     * Order matters: budget and key ages are settled first, pending idle gaps are judged again,
     * bounds advance, then the claim is tested against the new envelopes and either refused or
     * booked.
     */
    public Verdict check(VehicleSpec spec, Conditions conditions, double claimedX, double claimedY, double claimedZ,
            float claimedYaw, Probes terrain) {
        if (!primed) {
            throw new IllegalStateException("vehicle guard must be primed from a trusted server pose");
        }
        // Filler checks ignore the packet budget and leave it armed; any other check consumes it,
        // so the budget applies to exactly one check.
        int packetLimit = preservePending ? -1 : this.packetLimit;
        if (!preservePending) {
            this.packetLimit = -1;
        }
        // Read before the queue is cleared below, so the overflow still refuses this check.
        boolean overflow = pendingOverflow;
        // Snapshot the keys seen since the last check for replay.
        replayKeys = List.copyOf(pendingKeys);
        // An age returns to 0 when the key is held now or was seen since the last check, and
        // otherwise climbs by one up to 3. Released throttle stays admitted for two more checks
        // (ages 1 and 2) and drops out at age 3.
        throttleAge = !conditions.throttle() && !seenThrottle ? Math.min(NOT_SEEN, throttleAge + 1) : 0;
        reverseAge = !conditions.reverse() && !seenReverse ? Math.min(NOT_SEEN, reverseAge + 1) : 0;
        sprintAge = conditions.throttle() && conditions.sprint() || seenSprint
                ? 0 : Math.min(NOT_SEEN, sprintAge + 1);
        if (!preservePending) {
            pendingKeys.clear();
            pendingOverflow = false;
            seenSprint = false;
            seenReverse = false;
            seenThrottle = false;
        }
        boolean drives = conditions.drives();
        // Keys count only when the vehicle drives: powered, on the ground and not in water.
        boolean rawThrottle = drives && throttleAge <= INPUT_GRACE_TICKS;
        boolean rawReverse = drives && reverseAge <= INPUT_GRACE_TICKS;
        Admission aggregate = new Admission(rawThrottle, rawReverse, rawThrottle && sprintAge <= INPUT_GRACE_TICKS && !conditions.tired());
        // Horizontal distance only; the Y change is never measured here.
        double metres = Math.sqrt((claimedX - ax) * (claimedX - ax) + (claimedZ - az) * (claimedZ - az));
        // Signed travel along the claimed heading.
        double yaw = Math.toRadians(claimedYaw);
        // Projection onto the heading vector (-sin yaw, cos yaw): at yaw 0 forward equals dz, and
        // at yaw 90 it equals -dx.
        double forward = (claimedX - ax) * -Math.sin(yaw) + (claimedZ - az) * Math.cos(yaw);
        boolean moved = metres > MOVE_EPSILON;
        // Once the vehicle moves again, re-run the idle gaps with this tick's
        // admission.
        if (moved && !gaps.isEmpty()) {
            // Runs before the budget caps below, so credit restored by the rejudged gaps is still
            // capped by this batch's packet count.
            rejudgeGaps(spec, aggregate);
        }
        if (packetLimit > 0) {
            // With a single packet nothing is accounted for, so owed and all three credits drop to
            // 0.
            int accounted = Math.max(0, packetLimit - 1);
            owed = Math.min(owed, accounted);
            credit = Math.min(credit, Math.max(bound, reverseBound) * VehiclePhysics.DT * accounted);
            forwardCredit = Math.min(forwardCredit, bound * VehiclePhysics.DT * accounted);
            reverseCredit = Math.min(reverseCredit, reverseBound * VehiclePhysics.DT * accounted);
        }
        float recentPeak = 0.0F;
        for (float speed : recent) {
            recentPeak = Math.max(recentPeak, speed);
        }
        // Snapshot the state before advancing the bounds.
        Gap gap = new Gap(
                conditions, aggregate, metres, bound, reverseBound, credit, forwardCredit, reverseCredit, forward,
                recentPeak, owed);
        advance(spec, conditions, aggregate, recentPeak, owed);
        float direction = Math.max(bound, reverseBound);
        double soft = direction * VehiclePhysics.DT;
        double softSlack = direction > 0.0F ? soft * (SPEED_MARGIN - 1.0) + SLACK_METRES : 0.0;
        // Combined envelope: a tick at the larger bound, 5 percent plus 3 mm of slack when that
        // bound is positive, plus banked credit. With both bounds at 0, only credit remains.
        double maxMetres = soft + softSlack + credit;
        // Forward and reverse are separate envelopes, so opposite travel
        // cannot cancel into a legal net displacement.
        double maxForward = bound > 0.0F ? bound * VehiclePhysics.DT * SPEED_MARGIN + SLACK_METRES + forwardCredit : 0.0;
        double maxReverse = reverseBound > 0.0F ? reverseBound * VehiclePhysics.DT * SPEED_MARGIN + SLACK_METRES + reverseCredit : 0.0;
        // Yaw change wrapped into [-180, 180) and taken as a magnitude, so turning from 350 to 10
        // counts as 20 degrees.
        float dyaw = Math.abs(wrap(claimedYaw - ayaw));
        float turn = maxTurn(spec, Math.max(bound, reverseBound));
        if (packetLimit >= 0) {
            // Under a budget, turn credit is capped at packets minus one ticks of turn; a
            // zero-packet budget removes it entirely.
            turnCredit = Math.min(turnCredit, turn * Math.max(0, packetLimit - 1));
        }
        float zone = TURN_SLACK_DEG * Math.min(1.0F, Math.max(bound, reverseBound) / TURN_SLACK_FULL_SPEED);
        Reason rejection = null;

        // The first failed check decides the reason.
        if (overflow || (packetLimit == 0 && (metres > 0.0 || dyaw > 0.0F)) || !(metres <= maxMetres)) {
            rejection = Reason.OVERSPEED;
        } else if (forward < -maxReverse) {
            rejection = Reason.REVERSE;
        } else if (forward > maxForward) {
            rejection = Reason.OVERSPEED;
        } else if (!(dyaw <= turn + zone + turnCredit)) {
            rejection = Reason.TURN;
        } else if ((moved || dyaw > TURN_EPSILON) && !terrain.clear(ax, ay, az, ayaw, claimedX, claimedZ, claimedYaw)) {
            rejection = Reason.PROBE;
        }
        if (rejection != null) {
            // Keep the trusted pose and drop all speed and credit.
            credit = 0.0;
            reverseCredit = 0.0;
            forwardCredit = 0.0;
            replayKeys = List.of();
            turnCredit = 0.0F;
            bound = 0.0F;
            reverseBound = 0.0F;
            movedSpeed = 0.0F;
            rollSpeed = 0.0F;
            idleTicks = 0;
            owed = 0;
            lastAdmitted = aggregate;
            lastConditions = conditions;
            gaps.clear();
            // Writes a zero into the recent speeds, which lowers the peak that caps the next
            // forward bound.
            remember(0.0F);
            return new Verdict(rejection, ax, ay, az, ayaw, 0.0F, 0.0, 0.0, 0.0, 0, 0, 0);
        }
        // Turn beyond turn plus zone spends credit; turn between turn and turn plus zone leaves it
        // alone; less than turn banks the difference. With turn 5 and zone 3: 9 degrees spends 1,
        // 6 changes nothing, 2 banks 3.
        float overTurn = dyaw - turn - zone;
        if (overTurn > 0.0F) {
            turnCredit -= overTurn;
        } else if (dyaw < turn) {
            turnCredit = Math.min(turnCredit + (turn - dyaw), turn * CREDIT_TICKS);
        }
        account(metres, soft, softSlack);
        accountDirectional(forward);
        // The accepted claim becomes the trusted pose for the next check.
        ax = claimedX;
        ay = claimedY;
        az = claimedZ;
        ayaw = claimedYaw;
        if (!moved) {
            // Only the last CREDIT_TICKS idle snapshots are kept.
            gaps.addLast(gap);
            if (gaps.size() > CREDIT_TICKS) {
                gaps.removeFirst();
            }
            idleTicks = Math.min(CREDIT_TICKS + 1, idleTicks + 1);
            owed = Math.min(CREDIT_TICKS, owed + 1);
            // Rolling speed decays with the coasting step under this tick's conditions; after more
            // than CREDIT_TICKS idle ticks both speeds fall to 0.
            float rolling = Math.abs(rollSpeed) > 0.0F
                    ? nextBound(spec, Math.abs(rollSpeed), conditions, false, false)
                    : 0.0F;
            if (idleTicks <= CREDIT_TICKS) {
                rollSpeed = Math.copySign(rolling, rollSpeed);
            } else {
                rollSpeed = 0.0F;
            }
            if (idleTicks > CREDIT_TICKS) {
                movedSpeed = 0.0F;
            }
            // Report the rolling speed capped by its direction's bound.
            float envelope = rollSpeed >= 0.0F ? bound : reverseBound;
            float reported = Math.copySign(Math.min(Math.abs(rollSpeed), envelope), rollSpeed);
            lastAdmitted = aggregate;
            lastConditions = conditions;
            remember(0.0F);
            return new Verdict(Reason.ACCEPTED, claimedX, claimedY, claimedZ, claimedYaw, reported, metres, 0.0, 0.0, 0, 0, 0);
        }
        // Replays compare against the full horizontal distance, signed by the heading projection,
        // rather than the projection itself.
        double claimedForward = forward >= 0.0 ? metres : -metres;
        Replay replay = replay(spec, conditions, claimedForward);
        int ticks = replay.ticks();
        // Minimum propulsion the claimed distance needs, which may demand more paid or boosted
        // ticks than the replay found.
        Propulsion demand = neededPropulsion(
                spec, conditions, aggregate, forward >= 0.0, metres, ticks, replay.paid());
        int paidTicks = Math.max(replay.paid(), demand.paid());
        int hardTicks = Math.max(replay.hard(), demand.hard());
        double propelled = replay.distance() > 0.0 ? replay.propelled() / replay.distance() : 0.0;
        // When the demand needs more paid ticks than the replay found, at least paid/ticks of the
        // distance counts as propelled.
        if (paidTicks > replay.paid()) {
            propelled = Math.max(propelled, (double) paidTicks / ticks);
        }
        double boosted = replay.distance() > 0.0 ? replay.boosted() / replay.distance() : 0.0;
        if (paidTicks > replay.paid() || hardTicks > replay.hard() || demand.boostedShare() > boosted) {
            propelled = Math.max(propelled, demand.propelledShare());
            boosted = Math.max(boosted, demand.boostedShare());
        }
        // A single tick's displacement fixes the final speed; multi-tick
        // batches use the simulated end speed.
        float finalSpeed = ticks == 1 ? (float) (forward / VehiclePhysics.DT) : replay.endSpeed();
        // The demand's end speed only raises the multi-tick end speed when the demand outpaid the
        // replay.
        if (ticks > 1 && (demand.paid() > replay.paid() || demand.hard() > replay.hard())) {
            finalSpeed = Math.max(finalSpeed, demand.endSpeed());
        }
        float speedLimit = finalSpeed >= 0.0F ? bound : reverseBound;
        float cappedSpeed = Math.copySign(Math.min(Math.abs(finalSpeed), speedLimit), finalSpeed);
        // The uncapped speed seeds the next replay, while the capped one is reported and used for
        // idle rolling.
        movedSpeed = finalSpeed;
        rollSpeed = cappedSpeed;
        idleTicks = 0;
        // The replay uses at most 1 + owed ticks, so owed cannot go below 0 here.
        owed -= ticks - 1;
        lastAdmitted = aggregate;
        lastConditions = conditions;
        gaps.clear();
        remember(Math.abs(finalSpeed));
        double propelledMetres = metres * Math.min(1.0, propelled);
        double boostedMetres = Math.min(propelledMetres, metres * boosted);
        // Hard ticks are reported no higher than paid ticks.
        return new Verdict(Reason.ACCEPTED, claimedX, claimedY, claimedZ, claimedYaw, cappedSpeed, metres, propelledMetres, boostedMetres, ticks, paidTicks, Math.min(paidTicks, hardTicks));
    }

    /**
     * The forward bound takes the coasting step, or the larger of coasting and pushing when
     * throttle is admitted, then is capped by recent peak plus acceleration headroom. Example:
     * peak 4, step 0.2 and behind 1 give a cap of 4 + 0.6 + 0.5 = 5.1. The reverse bound has no
     * peak cap.
     */
    private void advance(VehicleSpec spec, Conditions conditions, Admission admission, float peak, int behind) {
        float rolling = nextBound(spec, bound, conditions, false, false);
        if (admission.pushing()) {
            rolling = Math.max(rolling, nextBound(spec, bound, conditions, true, admission.boosting()));
        }
        float acceleration = accelStep(spec, conditions, admission);
        bound = Math.min(rolling, peak + acceleration * (2 + behind) + 0.5F);
        float rollingReverse = nextReverseBound(spec, reverseBound, conditions, false);
        if (admission.backing()) {
            rollingReverse = Math.max(rollingReverse, nextReverseBound(spec, reverseBound, conditions, true));
        }
        reverseBound = rollingReverse;
    }

    /**
     * Same scheme as directionCredit against the combined bound, except that overage may push
     * credit below zero.
     */
    private void account(double metres, double soft, double heldSlack) {
        double excess = metres - soft - heldSlack;
        if (excess > 0.0) {
            credit -= excess;
        } else if (metres < soft) {
            credit = Math.min(credit + (soft - metres), soft * CREDIT_TICKS);
        }
    }

    /**
     * Rewinds bounds and credits to the first idle snapshot, then replays each gap with its own
     * admission plus this tick's admission, gated by that gap's conditions. Keys admitted now are
     * thereby granted to the idle ticks that preceded them.
     */
    private void rejudgeGaps(VehicleSpec spec, Admission admitted) {
        Gap first = gaps.getFirst();
        bound = first.boundBefore();
        reverseBound = first.reverseBefore();
        credit = first.creditBefore();
        forwardCredit = first.forwardCreditBefore();
        reverseCredit = first.reverseCreditBefore();
        for (Gap gap : gaps) {
            Admission aggregate = gap.admitted().with(admitted, gap.conditions());
            advance(spec, gap.conditions(), aggregate, gap.seen(), gap.behind());
            float direction = Math.max(bound, reverseBound);
            double soft = direction * VehiclePhysics.DT;
            double heldSlack = direction > 0.0F ? soft * (SPEED_MARGIN - 1.0) + SLACK_METRES : 0.0;
            account(gap.metres(), soft, heldSlack);
            accountDirectional(gap.forward());
        }
    }

    /**
     * With one or no observed key state, replays previous keys up to a switch tick and current
     * keys from there on.
     */
    private Replay replay(VehicleSpec spec, Conditions conditions, double claimed) {
        if (replayKeys.size() > 1) {
            return replayObserved(spec, conditions, claimed);
        }
        // Replay from the previous keys, switching to the current ones at
        // some tick.
        Conditions previous = lastConditions != null
                ? conditions.withKeysOf(lastConditions)
                : new Conditions(conditions.powered(), conditions.tired(), false, false, false, false, conditions.onGround(), conditions.inWater());
        boolean stableInput = previous.sameKeys(conditions);
        Replay best = null;
        for (int ticks = 1; ticks <= 1 + owed; ticks++) {
            // Tick 1 always uses the previous keys; a switchTick of ticks + 1 never switches, so a
            // one-tick replay runs entirely on the previous keys.
            for (int switchTick = 2; switchTick <= ticks + 1; switchTick++) {
                Replay run = run(spec, previous, conditions, ticks, switchTick, claimed);
                if (best == null || run.error() < best.error() - 1.0E-9) {
                    best = run;
                }
                if (stableInput) {
                    // With unchanged keys every switch tick replays the same.
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Same tick accounting as runObserved, with two phases instead of an epoch list.
     */
    private Replay run(VehicleSpec spec, Conditions previous, Conditions current, int ticks, int switchTick, double claimed) {
        float value = movedSpeed;
        double forward = 0.0;
        double travel = 0.0;
        double propelled = 0.0;
        double hard = 0.0;
        int paidTicks = 0;
        int hardTicks = 0;
        for (int tick = 1; tick <= ticks; tick++) {
            Conditions state = tick >= switchTick ? current : previous;
            value = VehiclePhysics.speed(spec, value, state.input(), state.physics());
            double distance = value * VehiclePhysics.DT;
            forward += distance;
            travel += Math.abs(distance);
            if (state.throttle() && state.drives() && value != 0.0F) {
                paidTicks++;
                propelled += Math.abs(distance);
                if (state.sprint() && !state.tired()) {
                    hardTicks++;
                    hard += Math.abs(distance);
                }
            }
        }
        return new Replay(ticks, Math.abs(forward - claimed), value, paidTicks, hardTicks, travel, propelled, hard);
    }

    /**
     * Merges the previous admission with this tick's. Only forward moves with pushing admitted
     * make a demand; otherwise the demand is zero and keeps movedSpeed as its end speed.
     */
    private Propulsion neededPropulsion(
            VehicleSpec spec, Conditions conditions, Admission admission, boolean forward,
            double metres, int ticks, int availablePaid) {
        Admission aggregate = lastAdmitted.with(admission, conditions);
        return forward && aggregate.pushing()
                ? requiredPropulsion(spec, conditions, Math.max(0.0F, movedSpeed), ticks, metres,
                        conditions.throttle(), aggregate.boosting(), availablePaid)
                : new Propulsion(0, 0, 0.0, 0.0, 0.0, movedSpeed);
    }

    /**
     * Finds the fewest paid ticks whose roll reaches the distance, boosting all of them when
     * allowed, raised to at least availablePaid. If no count reaches the distance, every tick is
     * paid. With boosting allowed, it then prefers fewer boosted ticks and then a smaller boosted
     * share, among rolls that still reach the distance.
     */
    static Propulsion requiredPropulsion(
            VehicleSpec spec, Conditions conditions, float starting, int ticks, double metres,
            boolean paidPrefix, boolean allowBoost, int availablePaid) {
        if (ticks < 1 || ticks > 5 || availablePaid < 0 || availablePaid > ticks) {
            throw new IllegalArgumentException("covered propulsion ticks");
        }
        // Small distance margin per tick.
        double slack = PROPULSION_EPSILON * VehiclePhysics.DT * ticks;
        int paid = 0;
        while (paid < ticks) {
            // (1 << paid) - 1 sets one bit per paid tick: paid 3 gives mask 0b111.
            Propulsion candidate = roll(spec, conditions, starting, ticks, paid, paidPrefix, allowBoost ? (1 << paid) - 1 : 0);
            if (candidate.distance() + slack >= metres) {
                break;
            }
            paid++;
        }
        paid = Math.max(availablePaid, paid);
        Propulsion best = roll(spec, conditions, starting, ticks, paid, paidPrefix, allowBoost ? (1 << paid) - 1 : 0);
        if (!allowBoost) {
            return best;
        }
        // Masks with more boosted ticks than the current best cannot win and are skipped.
        for (int mask = 0; mask < 1 << paid; mask++) {
            if (Integer.bitCount(mask) > best.hard()) {
                continue;
            }
            Propulsion candidate = roll(spec, conditions, starting, ticks, paid, paidPrefix, mask);
            if (candidate.distance() + slack >= metres
                    && (candidate.hard() < best.hard()
                    || candidate.hard() == best.hard() && candidate.boostedShare() < best.boostedShare())) {
                best = candidate;
            }
        }
        return best;
    }

    // Rolls the bound with `paid` pushed ticks at the end (or the start), boosting
    // the pushed ticks set in the mask.
    private static Propulsion roll(
            VehicleSpec spec, Conditions conditions, float starting, int ticks, int paid,
            boolean paidPrefix, int boostMask) {
        float value = starting;
        double forward = 0.0;
        double propelled = 0.0;
        double hardForward = 0.0;
        int hard = 0;
        int paidTick = 0;
        for (int tick = 0; tick < ticks; tick++) {
            // With paidPrefix the last paid ticks pay: 4 ticks and 2 paid makes ticks 2 and 3 pay;
            // otherwise ticks 0 and 1 pay.
            boolean pays = paidPrefix ? tick >= ticks - paid : tick < paid;
            // Mask bits index paid ticks in order, not absolute ticks.
            boolean boost = pays && (boostMask & (1 << paidTick)) != 0;
            if (pays) {
                paidTick++;
            }
            value = nextBound(spec, value, conditions, pays, boost);
            double distance = value * VehiclePhysics.DT;
            forward += distance;
            if (pays) {
                propelled += distance;
            }
            if (boost) {
                hard++;
                hardForward += distance;
            }
        }
        return new Propulsion(paid, hard, forward, propelled, hardForward, value);
    }

    /**
     * Overwrites the oldest of the RECENT entries.
     */
    private void remember(float speed) {
        recent[recentIndex] = speed;
        recentIndex = (recentIndex + 1) % RECENT;
    }

    /**
     * Airborne bounds shed 0.5 percent per call with no clamp; in water they lose 15 percent plus
     * a braking step; coasting loses one rolling step. Pushing climbs by accel times DT toward the
     * target, or falls toward it at twice the rolling rate when above. Tiredness caps the target
     * at 2.8 and acceleration at 1.0.
     */
    static float nextBound(VehicleSpec spec, float bound, Conditions conditions, boolean pushing, boolean boosting) {
        if (!conditions.onGround()) {
            return bound * 0.995F;
        }
        if (conditions.inWater()) {
            return Math.max(0.0F, bound * 0.85F - spec.brakeDecel() * VehiclePhysics.DT);
        }
        if (!pushing) {
            return Math.max(0.0F, bound - spec.rollDecel() * VehiclePhysics.DT);
        }
        float target = boosting ? spec.boostSpeed() : spec.maxSpeed();
        float accel = boosting ? spec.boostAccel() : spec.accel();
        if (conditions.tired()) {
            target = Math.min(target, 2.8F);
            accel = Math.min(accel, 1.0F);
        }
        if (bound <= target) {
            return Math.min(target, bound + accel * VehiclePhysics.DT);
        }
        return Math.max(target, bound - spec.rollDecel() * 2 * VehiclePhysics.DT);
    }

    /**
     * Reverse pushing climbs at 60 percent of the chosen acceleration. Boost acceleration is
     * picked from the sprint key in the conditions rather than from an admission, and tiredness
     * caps the target at 1.0.
     */
    static float nextReverseBound(VehicleSpec spec, float reverseBound, Conditions conditions, boolean pushing) {
        if (!conditions.onGround()) {
            return reverseBound * 0.995F;
        }
        if (conditions.inWater()) {
            return Math.max(0.0F, reverseBound * 0.85F - spec.brakeDecel() * VehiclePhysics.DT);
        }
        if (!pushing) {
            return Math.max(0.0F, reverseBound - spec.rollDecel() * VehiclePhysics.DT);
        }
        float target = conditions.tired() ? Math.min(spec.reverseSpeed(), 1.0F) : spec.reverseSpeed();
        float accel = conditions.sprint() && !conditions.tired() ? spec.boostAccel() : spec.accel();
        if (conditions.tired()) {
            accel = Math.min(accel, 1.0F);
        }
        if (reverseBound <= target) {
            return Math.min(target, reverseBound + accel * 0.6F * VehiclePhysics.DT);
        }
        return Math.max(target, reverseBound - spec.rollDecel() * 2 * VehiclePhysics.DT);
    }

    /**
     * Per-tick acceleration headroom for the forward cap; 0 when throttle is not admitted.
     */
    private static float accelStep(VehicleSpec spec, Conditions conditions, Admission admission) {
        if (!admission.pushing()) {
            return 0.0F;
        }
        float accel = admission.boosting() ? spec.boostAccel() : spec.accel();
        if (conditions.tired()) {
            accel = Math.min(accel, 1.0F);
        }
        return accel * VehiclePhysics.DT;
    }

    /**
     * Samples 16 speeds from speed/16 up to speed and keeps the largest yaw-delta magnitude, so a
     * speed of 0 allows no turn.
     */
    static float maxTurn(VehicleSpec spec, float speed) {
        float peak = 0.0F;
        for (int step = 1; step <= 16; step++) {
            float sample = speed * step / 16.0F;
            peak = Math.max(peak, Math.abs(VehiclePhysics.yawDelta(spec, sample, VehiclePhysics.steeringLock(spec, sample))));
        }
        return peak;
    }

    /**
     * Java's % keeps the sign, so the value first lands in (-360, 360) and is then moved into
     * [-180, 180): 350 becomes -10 and -190 becomes 170.
     */
    private static float wrap(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) {
            degrees -= 360.0F;
        }
        if (degrees < -180.0F) {
            degrees += 360.0F;
        }
        return degrees;
    }

    private record Admission(boolean pushing, boolean backing, boolean boosting) {
        /**
         * Each of the other admission's flags is added only when these conditions let the vehicle
         * drive; boosting also needs the driver not tired.
         */
        Admission with(Admission other, Conditions conditions) {
            boolean drives = conditions.drives();
            return new Admission(
                    pushing || other.pushing() && drives,
                    backing || other.backing() && drives,
                    boosting || other.boosting() && drives && !conditions.tired());
        }
    }

    public record Conditions(
            boolean powered, boolean tired, boolean forward, boolean backward, boolean brake,
            boolean sprint, boolean onGround, boolean inWater) {
        /**
         * Forward alone, with neither backward nor brake held.
         */
        public boolean throttle() {
            return forward && !backward && !brake;
        }

        public boolean reverse() {
            return backward && !forward && !brake;
        }

        boolean drives() {
            return powered && onGround && !inWater;
        }

        boolean sameKeys(Conditions other) {
            return forward == other.forward && backward == other.backward
                    && brake == other.brake && sprint == other.sprint;
        }

        Conditions withKeysOf(Conditions keys) {
            return new Conditions(
                    powered, tired, keys.forward, keys.backward, keys.brake, keys.sprint,
                    onGround, inWater);
        }

        VehiclePhysics.Input input() {
            // The two fixed false slots are always passed as false here.
            return new VehiclePhysics.Input(forward, backward, false, false, brake, sprint);
        }

        VehiclePhysics.Conditions physics() {
            return new VehiclePhysics.Conditions(onGround, inWater, powered, tired);
        }
    }

    /**
     * Snapshot of one idle check: its inputs, its travel, and the bounds and credits before that
     * check advanced them.
     */
    private record Gap(
            Conditions conditions, Admission admitted, double metres, float boundBefore,
            float reverseBefore, double creditBefore, double forwardCreditBefore,
            double reverseCreditBefore, double forward, float seen, int behind) {
    }

    /**
     * distance sums absolute travel, while error compares the signed sum with the claim.
     */
    private record Replay(
            int ticks, double error, float endSpeed, int paid, int hard,
            double distance, double propelled, double boosted) {
    }

    record Propulsion(
            int paid, int hard, double distance, double propelled, double boosted, float endSpeed) {
        double propelledShare() {
            return distance > 0.0 ? propelled / distance : 0.0;
        }

        double boostedShare() {
            return distance > 0.0 ? boosted / distance : 0.0;
        }
    }

    // Checks that the move from the trusted pose to the claimed one is clear.
    @FunctionalInterface
    public interface Probes {
        /**
         * Receives the trusted pose and the claimed horizontal position and yaw; the claimed Y is
         * not passed.
         */
        boolean clear(double fromX, double fromY, double fromZ, float fromYaw, double x, double z, float yaw);
    }

    public enum Reason {
        ACCEPTED, OVERSPEED, REVERSE, TURN, PROBE
    }

    /**
     * A refusal carries the trusted pose with zero speed, travel and tick counts; an idle
     * acceptance reports 0 ticks.
     */
    public record Verdict(
            Reason reason, double x, double y, double z, float yaw, float speed, double metres,
            double propelledMetres, double boostedMetres, int ticks, int paidTicks, int hardTicks) {
        public boolean refused() {
            return reason != Reason.ACCEPTED;
        }

        public boolean propelled() {
            return paidTicks > 0;
        }

        public boolean boosted() {
            return hardTicks > 0;
        }
    }
}
