// Stand-in for the host type net.neoforged.fml.ModList (skeleton; members come from the callers).
package net.neoforged.fml;

public class ModList {
}
