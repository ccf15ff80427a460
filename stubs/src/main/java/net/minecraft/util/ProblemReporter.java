// Stand-in for the host type net.minecraft.util.ProblemReporter (skeleton; members come from the callers).
package net.minecraft.util;

public class ProblemReporter {
}
