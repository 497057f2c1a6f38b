package com.ixnovik.prologue.client;

public final class PrologueWorldEntryGate {
    private PrologueWorldEntryGate() {}

    /**
     * A choice is awaited only when every flag holds and the run is still undecided.
     */
    public static boolean awaitingChoice(boolean potionGift, boolean hasHistory,
            boolean cinematic, boolean runDecided) {
        return potionGift && hasHistory && cinematic && !runDecided;
    }

    /**
     * Never without history. With history, it is blocked only while the town is preparing and
     * excitingOld holds.
     */
    public static boolean mayConnect(boolean hasHistory, boolean townPreparing,
            boolean excitingOld) {
        return hasHistory && (!townPreparing || !excitingOld);
    }
}
