/*
 * Routes each received network payload to its client-side handler through static methods: HUD and
 * cinematic payloads go to PrologueClient, and choice offers go to PrologueChoiceClient.
 */
package com.ixnovik.prologue.client;

import com.ixnovik.prologue.net.PrologueChoiceOfferPayload;
import com.ixnovik.prologue.net.PrologueCinematicPayload;
import com.ixnovik.prologue.net.PrologueHudPayload;

/** Forwards received payloads to the client-side handlers. */
public final class ClientPayloadBridge {
    /**
     * The class holds only static forwarding methods, so it is never instantiated.
     */
    private ClientPayloadBridge() {}

    public static void hud(PrologueHudPayload payload) { PrologueClient.hud(payload); }
    public static void cinematic(PrologueCinematicPayload payload) { PrologueClient.cinematic(payload); }
    public static void offer(PrologueChoiceOfferPayload payload) { PrologueChoiceClient.offer(payload); }
}
