// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: collects problems found while reading data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
