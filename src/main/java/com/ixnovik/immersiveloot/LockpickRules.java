/*
 * Pure arithmetic for a lockpicking session: how long an attempt takes, how many picks a hidden
 * quantile allows, at which tick a pick breaks, and how progress carries over after a break.
 * Callers supply the random samples, so each method's result depends only on its arguments and the
 * samples it draws. Progress holds the session state, broken advances it, and durationTicks with
 * the stored completion gives the time still needed.
 */
package com.ixnovik.immersiveloot;

import java.util.function.DoubleSupplier;

/** Pure lock state rules; callers inject the randomness. */
final class LockpickRules {
    enum Outcome { WAIT, SUCCESS, BROKEN, CANCEL }
    static final int BASE_BOLT = 12;
    static final int BASE_LOCK = 18;
    static final int BASE_HIGH = 28;
    static final int MAX_PICKS = 12;
    static final double MAX_TIME_REDUCTION = 0.25;
    static final double MAX_BREAK_REDUCTION = 0.18;
    private static final double BREAK_BASE = 0.66;
    private static final double BREAK_STEP = 0.15;

    private LockpickRules() {}

    /**
     * Each rank shortens the time by roughly a fifth: 1.0, 0.80, 0.64, 0.50. Any rank outside 0 to
     * 3 throws.
     */
    static double timeFactor(int rank) {
        return switch (rank) {
            case 0 -> 1.0;
            case 1 -> 0.80;
            case 2 -> 0.64;
            case 3 -> 0.50;
            default -> throw new IllegalArgumentException("Invalid lock rank");
        };
    }

    static double breakChance(int rank) {
        // Rejects invalid ranks.
        timeFactor(rank);
        // The chance falls linearly with rank: rank 0 gives 0.66 and rank 3 gives 0.66 × 0.55 =
        // 0.363.
        return BREAK_BASE * (1.0 - BREAK_STEP * rank);
    }

    static boolean validBase(int base) {
        return base == BASE_BOLT || base == BASE_LOCK || base == BASE_HIGH;
    }

    static int durationTicks(int baseSeconds, int rank, double completion) {
        return durationTicks(baseSeconds, rank, completion, 0.0);
    }

    static int durationTicks(int base, int rank, double progress, double reduction) {
        // Progress 1.0 is rejected because a finished lock has no time left. A reduction is capped
        // at 25% on the next line.
        if (!validBase(base) || !fraction(progress) || progress == 1.0 || !Double.isFinite(reduction) || reduction < 0.0) {
            throw new IllegalArgumentException("Invalid lock duration");
        }
        double boundedReduction = Math.min(reduction, MAX_TIME_REDUCTION);
        // Example: base 18, rank 2, progress 0.5, no reduction gives 18 × 20 × 0.64 × 0.5 = 115.2,
        // rounded up to 116 ticks. The result is never below 1.
        return Math.max(1, (int) Math.ceil(base * 20.0 * timeFactor(rank)
                * (1.0 - boundedReduction) * (1.0 - progress)));
    }

    static int remainingPicks(double quantile, int used, int rank) {
        return remainingPicks(quantile, used, rank, 0.0);
    }

    static int remainingPicks(double quantile, int used, int rank, double reduction) {
        if (!fraction(quantile)
                || quantile == 1.0
                || used < 0
                || used > MAX_PICKS
                || !Double.isFinite(reduction)
                || reduction < 0.0) {
            throw new IllegalArgumentException("Invalid lock progress");
        }
        // The break chance is lowered by at most 18%. earliest is the total number of picks the
        // quantile allows, capped at MAX_PICKS.
        double chance = breakChance(rank) * (1.0 - Math.min(reduction, MAX_BREAK_REDUCTION));
        // Example: quantile 0.5, chance 0.66 gives floor(ln 0.5 / ln 0.66) + 1 = floor(1.67) + 1 =
        // 2; quantile 0 gives 1.
        int earliest = (int) Math.floor(Math.log1p(-quantile) / Math.log(chance)) + 1;
        // Picks already used are subtracted, but at least one always remains. For example,
        // earliest 2 with 3 used still gives 1.
        return Math.max(1, Math.min(MAX_PICKS, earliest) - used);
    }

    /**
     * The first attempt never breaks.  Later attempts break at the minimum of
     * {@code attempt - 1} unit samples, clamped to 5..95 % of the duration.
     */
    static int breakTick(int duration, int attempt, DoubleSupplier secureUnit) {
        if (duration < 1 || attempt < 1 || attempt > MAX_PICKS) {
            throw new IllegalArgumentException("Invalid attempt");
        }
        // -1 means no break, because outcome ignores a negative breakTick.
        if (attempt == 1) return -1;
        // The minimum of attempt−1 samples makes later attempts tend to break sooner. For example,
        // attempt 3 with samples 0.6 and 0.3 keeps 0.3, so duration 100 breaks at tick 31.
        double quantile = 1.0;
        for (int i = 1; i < attempt; i++) {
            double unit = secureUnit.getAsDouble();
            if (!fraction(unit) || unit == 1.0) {
                throw new IllegalArgumentException("Invalid random sample");
            }
            quantile = Math.min(quantile, unit);
        }
        // The clamp keeps the break between 5% and 95% of the attempt. A sample of 0.01 with
        // duration 100 still gives tick 6.
        double clamped = Math.clamp(quantile, 0.05, 0.95);
        return (int) Math.floor(duration * clamped) + 1;
    }

    static Outcome outcome(long elapsedTicks, int duration, int breakTick) {
        // The checks are ordered: negative elapsed time cancels, and reaching the duration
        // succeeds even if the break tick has also passed. Only after that is the break tick
        // tested.
        if (elapsedTicks < 0L) return Outcome.CANCEL;
        if (elapsedTicks >= duration) return Outcome.SUCCESS;
        if (breakTick >= 0 && elapsedTicks >= breakTick) return Outcome.BROKEN;
        return Outcome.WAIT;
    }

    static double afterBreak(double completion, long elapsedTicks, int oneAttemptDuration) {
        if (!fraction(completion) || elapsedTicks < 0L || oneAttemptDuration < 1) {
            throw new IllegalArgumentException("Invalid progress");
        }
        // Completion grows by the elapsed share of what remained. For example, completion 0.4 with
        // 30 of 60 ticks gives 0.4 + 0.6 × 0.5 = 0.7. Time beyond the attempt counts as the whole
        // attempt.
        double result = completion
                + (1.0 - completion) * Math.min(elapsedTicks, oneAttemptDuration) / oneAttemptDuration;
        return Math.clamp(result, completion, 1.0);
    }

    private static boolean fraction(double value) { return Double.isFinite(value) && value >= 0.0 && value <= 1.0; }

    /**
     * Lock session progress: hidden quantile, picks used and completion.
     */
    record Progress(double quantile, int used, double completion) {
        /**
         * A quantile of 1.0 is excluded, as in remainingPicks, where log1p(-1) would be infinite.
         */
        Progress {
            if (!fraction(quantile) || quantile == 1.0
                    || used < 0 || used > MAX_PICKS
                    || !fraction(completion)) {
                throw new IllegalArgumentException("Invalid progress");
            }
        }

        /**
         * Consumes one pick and advances completion by the elapsed share of
         * the broken attempt, keeping the same quantile.
         */
        Progress broken(long elapsedTicks, int total) {
            // used stops at MAX_PICKS, so the new record always passes the constructor's range
            // check.
            return new Progress(quantile, Math.min(MAX_PICKS, used + 1),
                    afterBreak(completion, elapsedTicks, total));
        }
    }
}
