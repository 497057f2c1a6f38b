// Stand-in for the host's ProfilerFiller, written from the project's calls.
package net.minecraft.util.profiling;

/** Where the time spent is recorded. The stand-in records none. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
