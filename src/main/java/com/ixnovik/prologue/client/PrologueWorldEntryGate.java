package com.ixnovik.prologue.client;

public final class PrologueWorldEntryGate {
    private PrologueWorldEntryGate() {}

    /**
     * A choice is awaited only when every flag holds and the run is still undecided.
     */
    public static boolean awaitingChoice(boolean loadingNewWorld, boolean newWorldSession,
            boolean onLoadingScreen, boolean choiceMade) {
        return loadingNewWorld && newWorldSession && onLoadingScreen && !choiceMade;
    }

    /**
     * Never before the server is ready. Once ready, it is blocked only while a world is being
     * created and the choice is still pending.
     */
    public static boolean mayConnect(boolean serverReady, boolean worldCreation,
            boolean choicePending) {
        return serverReady && (!worldCreation || !choicePending);
    }
}
