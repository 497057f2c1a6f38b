// Stand-in for the host's SimplePreparableReloadListener, written from the project's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** A reload in two steps: reading the data, then taking in what was read. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager resources, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resources, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager resources) {
        // Minecraft prepares off-thread and applies after a barrier; here both steps run at once.
        apply(prepare(resources, ProfilerFiller.EMPTY), resources, ProfilerFiller.EMPTY);
    }
}
