// Stand-in for the host's ToastManager, written from the project's calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.ToastAddEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The toasts being shown: each is announced before it shows, and shows for five seconds. */
public class ToastManager {
    /** Five seconds of client ticks. */
    private static final int SHOWN_TICKS = 100;

    private final List<Shown> shown = new ArrayList<>();

    private static final class Shown {
        private final Toast toast;
        private int age;

        private Shown(Toast toast) {
            this.toast = toast;
        }
    }

    /** Shows a toast, unless a listener of its announcement cancels it. */
    public void addToast(Toast toast) {
        if (NeoForge.EVENT_BUS.post(new ToastAddEvent(toast)).isCanceled()) return;
        // Shown at once here; the game queues toasts that find no free slot.
        shown.add(new Shown(toast));
    }

    /** The toast of exactly this class being shown, or null. */
    public <T extends Toast> T getToast(Class<T> type) {
        for (Shown entry : shown) {
            if (entry.toast.getClass() == type) return type.cast(entry.toast);
        }
        return null;
    }

    public void tick() {
        for (Shown entry : shown) entry.age++;
        // A fixed age here; each of the game's toasts picks its own hide time.
        shown.removeIf(entry -> entry.age >= SHOWN_TICKS);
    }
}
