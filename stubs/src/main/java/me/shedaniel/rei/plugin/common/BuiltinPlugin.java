// Stand-in for the host type me.shedaniel.rei.plugin.common.BuiltinPlugin (skeleton; members come from the callers).
package me.shedaniel.rei.plugin.common;

public class BuiltinPlugin {
}
