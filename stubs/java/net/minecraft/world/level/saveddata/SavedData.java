// Stand-in for the host's SavedData, written from the project's calls.
package net.minecraft.world.level.saveddata;

/** Data a mod keeps with the world; it is written when the world is saved after it was marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
