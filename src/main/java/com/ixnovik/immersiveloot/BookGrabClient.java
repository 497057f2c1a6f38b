package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-Seite des VR-Greifens: verdrahtet das Senden der Entnahmeanfragen und registriert die
 * Greifziele bei der b7-physik-GrabDragApi. Wird nur bei geladenem b7-physik aufgerufen.
 */
final class BookGrabClient {
    private BookGrabClient() {}

    static void install() {
        // send is set before the target is registered, so every Grip created through it already
        // has a sender.
        BookGrab.send = take -> ClientPacketDistributor.sendToServer(take);
        BookGrabTarget.register();
        GoodsGrab.send = take -> ClientPacketDistributor.sendToServer(take);
        GoodsGrabTarget.register();
        LogUtils.getLogger().info("B7_LOOT books: VR grab registered with b7-physik GrabDragApi");
    }
}
