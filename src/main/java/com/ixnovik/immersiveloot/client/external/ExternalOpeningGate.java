/*
 * Tracks one expected container opening so that a menu arriving without its furniture context can
 * be held back and later shown, restored or abandoned. anticipate() arms the gate, opening()
 * decides whether to hold a menu, and advance() is called while the menu is held until it returns
 * a final decision. Every decision except NONE and WAIT clears the gate.
 */
package com.ixnovik.immersiveloot.client.external;

final class ExternalOpeningGate {
    static final int CONTEXT_WAIT_TICKS = 60;

    enum Opening { HOLD, PASS_THROUGH }
    enum Decision { NONE, WAIT, PRESENT, RESTORE, ABANDON }

    private boolean anticipated;
    /**
     * -1 means no menu is held yet.
     */
    private int heldMenuId = -1;
    /**
     * Menu id that was declined before it was held; when that id then opens, it passes straight
     * through.
     */
    private int declinedBeforeOpening = -1;
    private int ticks;

    void anticipate() { anticipated = true; heldMenuId = -1; declinedBeforeOpening = -1; ticks = 0; }

    Opening opening(int menuId, boolean contextPresent) {
        if (!anticipated || contextPresent || declinedBeforeOpening == menuId) {
            clear();
            return Opening.PASS_THROUGH;
        }
        heldMenuId = menuId;
        declinedBeforeOpening = -1;
        ticks = 0;
        return Opening.HOLD;
    }

    boolean decline(int menuId) {
        if (!anticipated) return false;
        // When nothing is held yet, the decline is only recorded and false is returned; otherwise
        // the result is true only for the held menu.
        if (heldMenuId < 0) { declinedBeforeOpening = menuId; return false; }
        return heldMenuId == menuId;
    }

    boolean declineNoMenu() {
        if (!anticipated) return false;
        clear();
        return true;
    }

    Decision advance(int menuId, boolean contextReady, boolean screenPresents) {
        if (heldMenuId < 0) return Decision.NONE;
        if (menuId != heldMenuId) { clear(); return Decision.ABANDON; }
        if (contextReady && screenPresents) { clear(); return Decision.PRESENT; }
        // Ticks count only while a menu is held, so the 61st waiting call without readiness gives
        // RESTORE.
        if (++ticks > CONTEXT_WAIT_TICKS) { clear(); return Decision.RESTORE; }
        return Decision.WAIT;
    }

    /**
     * While armed but holding nothing, any menu id is expected.
     */
    boolean expects(int menuId) { return anticipated && (heldMenuId < 0 || heldMenuId == menuId); }
    boolean holds(int menuId) { return heldMenuId == menuId; }
    boolean active() { return anticipated; }
    void complete() { clear(); }
    void clear() { anticipated = false; heldMenuId = -1; declinedBeforeOpening = -1; ticks = 0; }
}
