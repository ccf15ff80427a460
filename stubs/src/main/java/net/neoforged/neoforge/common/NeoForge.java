// Stand-in for the host type net.neoforged.neoforge.common.NeoForge (skeleton; members come from the callers).
package net.neoforged.neoforge.common;

public class NeoForge {
}
