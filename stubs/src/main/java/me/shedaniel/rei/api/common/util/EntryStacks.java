// Stand-in for the host type me.shedaniel.rei.api.common.util.EntryStacks (skeleton; members come from the callers).
package me.shedaniel.rei.api.common.util;

public class EntryStacks {
}
