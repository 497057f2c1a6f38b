package com.ixnovik.vehicles.vehicle;

/** Pure rate limiter for accepted vehicle packets. */
public final class VehiclePacketBudget {
    // One tick of 0.05F seconds, in nanoseconds.
    static final long TICK_NANOS = Math.round(1_000_000_000.0D * VehiclePhysics.DT);

    private long last;
    private long available;
    private boolean initialized;
    private int packets;

    public void reset(long nowNanos) {
        last = nowNanos;
        available = 0;
        initialized = true;
        packets = 0;
    }

    /**
     * Extra accepted packets beyond five are not counted.
     */
    public void acceptedPacket() {
        // At most five packets are queued between two takes.
        packets = Math.min(5, packets + 1);
    }

    /**
     * Releases queued packets, at most five and no more than the elapsed time
     * (capped at five ticks, rounded up to whole ticks) allows.
     */
    public int take(long nowNanos) {
        // The first take only starts the clock and releases nothing.
        if (!initialized) {
            reset(nowNanos);
            return 0;
        }
        long elapsed = nowNanos - last;
        long cap = TICK_NANOS * 5L;
        // A clock that stands still or runs backwards adds no time.
        if (elapsed > 0L) {
            last = nowNanos;
            available = Math.min(cap, available + Math.min(cap, elapsed));
        }
        // Rounds up to whole ticks, so 1.2 ticks of time owe 2.
        int owed = available > 0L
                ? (int) (available / TICK_NANOS
                        + (available % TICK_NANOS == 0L ? 0L : 1L))
                : 0;
        int released = Math.min(packets, Math.min(5, owed));
        // Packets that are not released are dropped, not carried to the next take.
        packets = 0;
        // Can go negative. 60 ms owes 2 ticks, and releasing both leaves −40 ms that later time
        // pays back.
        available -= released * TICK_NANOS;
        return released;
    }
}
