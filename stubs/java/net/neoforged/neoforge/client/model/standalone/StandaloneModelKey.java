// Stand-in for the host's StandaloneModelKey, written from the project's calls.
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.resources.model.ModelDebugName;

/** Names a standalone model and the type it bakes to. Keys are equal only to themselves. */
public final class StandaloneModelKey<T> implements ModelDebugName {
    private final ModelDebugName name;

    public StandaloneModelKey(ModelDebugName name) {
        this.name = name;
    }

    @Override
    public String debugName() {
        return name.debugName();
    }

    @Override
    public String toString() {
        return "StandaloneModelKey[" + debugName() + "]";
    }
}
