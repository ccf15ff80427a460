// Stand-in for the host type net.neoforged.neoforge.common.SoundActions (skeleton; members come from the callers).
package net.neoforged.neoforge.common;

public class SoundActions {
}
