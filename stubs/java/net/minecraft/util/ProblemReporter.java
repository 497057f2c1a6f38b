// Stand-in for the host's ProblemReporter, written from the project's calls.
package net.minecraft.util;

/** Where problems found while reading saved data go; the discarding one drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
