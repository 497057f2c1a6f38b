// Stand-in for the Vivecraft mod's VRClientAPI, written from the project's calls.
package org.vivecraft.api.client;

/**
 * Vivecraft's client API. Vivecraft is absent from this game: no VR runtime is ever started in the process, so
 * the one instance reports VR as not initialized.
 */
public interface VRClientAPI {
    static VRClientAPI instance() {
        return NoRuntime.INSTANCE;
    }

    boolean isVRInitialized();

    /** The API of a process in which no VR runtime was started. */
    final class NoRuntime implements VRClientAPI {
        private static final NoRuntime INSTANCE = new NoRuntime();

        private NoRuntime() {
        }

        @Override
        public boolean isVRInitialized() {
            return false;
        }
    }
}
